/*
 * Adds Welredor targeting to an Ad Manager request builder: reaction segments, a UTC time string,
 * user and workspace ids, and view and session ids when present. addWelredorTargeting reads every
 * value from WelredorSdk at call time, logs the segments, then chains the custom targeting calls
 * on the same builder; buildWithWelredorTargeting adds the same targeting and then builds.
 */
@file:JvmName("AdManagerAdRequestUtils")

package com.welredor.android.ads

import androidx.annotation.Keep
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.welredor.android.WelredorSdk
import com.welredor.android.logging.Logger
import com.welredor.android.metrics.ApiFunction

/**
 * Appends Welredor keys to this builder and returns it for chaining. The ptime value is taken at
 * call time.
 */
@Keep
fun AdManagerAdRequest.Builder.addWelredorTargeting(welredor: WelredorSdk): AdManagerAdRequest.Builder {
    val reactions = getReactionSegments(welredor)
    logAppendedSegments(welredor.logger(), reactions)

    return addCustomTargeting(WELREDOR_TARGETING_KEY, reactions)
        .addCustomTargeting(WELREDOR_TIME_KEY, CurrentTimeAdapter.currentTimeAsString())
        .addCustomTargeting(WELREDOR_USER_ID_KEY, welredor.currentUserId())
        .addCustomTargeting(WELREDOR_WORKSPACE_ID, welredor.workspaceId())
        .apply {
            // View and session ids are optional; when either is null its key is left out rather
            // than sent empty.
            welredor.viewId()?.let {
                addCustomTargeting(WELREDOR_VIEW_ID, it)
            }
        }
        .apply {
            welredor.sessionId()?.let {
                addCustomTargeting(WELREDOR_SESSION_ID, it)
            }
        }
}

@Keep
fun AdManagerAdRequest.Builder.buildWithWelredorTargeting(welredor: WelredorSdk): AdManagerAdRequest =
    addWelredorTargeting(welredor).build()

/**
 * Reads the list under the dfp key of the current reactions inside trackApiCall; a missing key
 * gives an empty list, not null. Each value goes through toString, so 42 becomes "42".
 */
fun getReactionSegments(welredor: WelredorSdk): List<String> =
    welredor.trackApiCall(ApiFunction.ADD_REACTION_SEGMENTS) {
        val segments = welredor.getCurrentReactions()[REACTIONS_KEY] ?: emptyList()
        segments.map { it.toString() }
    }

private fun logAppendedSegments(logger: Logger, reactionSegments: List<String>) {
    logger.i {
        val segmentIds = reactionSegments.joinToString()
        segmentIds.let {
            // joinToString gives "" for no segments, so a placeholder is logged; segments 1 and 2
            // log as "1, 2".
            if (it.isEmpty()) "Segment list is empty" else it
        }.let {
            "Welredor segments appended to Google Ad request: $it"
        }
    }
}

private const val WELREDOR_TARGETING_KEY = "welredor"
private const val WELREDOR_TIME_KEY = "ptime"
private const val WELREDOR_USER_ID_KEY = "puid"
private const val WELREDOR_WORKSPACE_ID = "prmtvwid"
private const val WELREDOR_VIEW_ID = "prmtvvid"
private const val WELREDOR_SESSION_ID = "prmtvsid"
private const val REACTIONS_KEY = "dfp"
