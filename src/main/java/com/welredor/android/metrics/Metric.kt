/*
 * Named measurements with factory helpers; initialisation counts one under a name picked by the
 * flag, e.g. online true gives initialisation_online with value 1.
 */
package com.welredor.android.metrics

/**
 * One measurement of the SDK's own work.
 */
data class Metric(val name: String, val value: Number) {
    companion object {
        fun initialisationTime(millis: Long) = Metric("initialisation_time_ms", millis)

        fun initialisation(online: Boolean) = Metric(if (online) "initialisation_online" else "initialisation_offline", 1)

        fun queryStateSizeTotalInBytes(bytes: Int) = Metric("query_state_size_bytes", bytes)
    }
}
