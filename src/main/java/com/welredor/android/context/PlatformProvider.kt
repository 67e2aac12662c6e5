package com.welredor.android.context

/**
 * Determines the platform the SDK is being used on.
 */
internal interface PlatformProvider {
    /**
     * The [Platform]
     */
    val platform: Platform
}

/**
 * Matched as a substring of Build.MODEL; the feature name is checked with the package manager.
 */
internal const val AMAZON_FIRE_TV_MODEL = "AFT"
internal const val AMAZON_FIRE_TV_FEATURE = "amazon.hardware.fire_tv"
