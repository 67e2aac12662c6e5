package com.welredor.android.common.room.converters

import androidx.room.TypeConverter
import java.util.Date

/**
 * Dates are stored as milliseconds since the epoch.
 */
object DateConverter {
    @TypeConverter
    @JvmStatic
    fun dateToTimestamp(date: Date): Long = date.time

    @TypeConverter
    @JvmStatic
    fun fromTimestamp(value: Long): Date = Date(value)
}
