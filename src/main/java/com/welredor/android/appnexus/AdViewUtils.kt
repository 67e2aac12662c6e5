/*
 * Attaches targeting keywords to AppNexus ad requests. It reads the reaction segments stored under
 * the "appnexus_adserver" key of the SDK's current reactions and adds each one as a "welredor"
 * keyword. It then adds the current UTC time as "ptime" and the current user id as "puid".
 */
@file:JvmName("AdViewUtils")

package com.welredor.android.appnexus

import androidx.annotation.Keep
import com.appnexus.opensdk.AdView
import com.appnexus.opensdk.NativeAdRequest
import com.welredor.android.WelredorSdk
import com.welredor.android.logging.Logger
import com.welredor.android.metrics.ApiFunction

/**
 * Adds one "welredor" keyword per reaction segment, plus "ptime" (UTC timestamp) and "puid"
 * (current user id), and logs the segments appended.
 */
@Keep
fun AdView.addWelredorTargeting(welredor: WelredorSdk) {
    getReactionSegments(welredor)
        .also { logAppendedSegments(welredor.logger(), it) }
        .forEach { segment -> this.addCustomKeywords("welredor", segment) }

        this.addCustomKeywords("ptime", CurrentTimeAdapter.currentTimeAsString())
        this.addCustomKeywords("puid", welredor.currentUserId())
}

/**
 * Adds the same keywords as the AdView variant but does not log the segments.
 */
@Keep
fun NativeAdRequest.addWelredorTargeting(welredor: WelredorSdk) {
    getReactionSegments(welredor)
        .forEach { segment -> this.addCustomKeywords("welredor", segment) }

        this.addCustomKeywords("ptime", CurrentTimeAdapter.currentTimeAsString())
        this.addCustomKeywords("puid", welredor.currentUserId())
}

/**
 * A missing key yields an empty list, so only ptime and puid are added. Each number is truncated
 * by toInt, so 3.9 becomes "3". The list is built inside welredor.trackApiCall under
 * ADD_REACTION_SEGMENTS.
 */
fun getReactionSegments(welredor: WelredorSdk): List<String> {
    return welredor.trackApiCall(ApiFunction.ADD_REACTION_SEGMENTS) {
        (welredor.currentReactions[REACTIONS_KEY] ?: emptyList<Number>())
            .map { it.toInt().toString() }
    }
}

private fun logAppendedSegments(logger: Logger, segments: List<String>) {
    // joinToString on an empty list gives an empty string, which ifEmpty replaces with the
    // placeholder text.
    logger.i { "Welredor segments appended to AppNexus request: ${segments.joinToString().ifEmpty { "Segment list is empty" }}" }
}

private const val REACTIONS_KEY = "appnexus_adserver"
private const val WELREDOR_TARGETING_KEY = "welredor"
private const val WELREDOR_TIME_KEY = "ptime"
private const val WELREDOR_USER_ID_KEY = "puid"
