/*
 * Decides once, at construction, whether the device is a Fire TV, an Android TV or a plain Android
 * device. The result stays fixed for the instance's lifetime.
 */
package com.welredor.android.context

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build

internal class PlatformProviderImpl(
    val context: Context
) : PlatformProvider {
    override val platform: Platform

    init {
        val uiModeService = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        platform = when {
            // Fire TV is checked first, so a Fire TV that reports television UI mode still maps to
            // FIRE_TV. Either a model name containing "AFT" or the Amazon feature flag is enough.
            Build.MODEL.contains(AMAZON_FIRE_TV_MODEL) ||
                        context.packageManager.hasSystemFeature(AMAZON_FIRE_TV_FEATURE) -> Platform.FIRE_TV
            uiModeService.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION -> Platform.ANDROID_TV
            else -> Platform.ANDROID
        }
    }
}
