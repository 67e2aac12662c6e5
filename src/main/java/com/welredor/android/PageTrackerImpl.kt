/*
 * Reports one page view through the supplied tracker function. Construction sends page_view with
 * the page properties plus viewId. pause and resume add active time to activeMillis, and close, at
 * most once, pauses and then sends page_leave with the seconds active and the highest share
 * viewed.
 */
package com.welredor.android

import kotlin.math.max

/**
 * Tracks a "page_view" when made and a "page_leave" with the time the page was active and the
 * share of it seen when closed. Every event carries the view's id.
 */
internal class PageTrackerImpl(
    private val viewId: String,
    pageProperties: Map<String, Any?>,
    private val tracker: (name: String, properties: EventProperties?, extra: Map<String, Any?>) -> Unit
) : PageTracker {

    private var activeSince: Long? = System.currentTimeMillis()
    private var activeMillis = 0L
    private var percentViewed = 0f
    private var closed = false

    init {
        tracker(PAGE_VIEW, null, pageProperties + (VIEW_ID to viewId))
    }

    @Synchronized
    override fun pause() {
        // Example: resumed at 1000 ms and paused at 4500 ms adds 3500, which close reports as 3.5
        // seconds.
        activeSince?.let { activeMillis += System.currentTimeMillis() - it }
        activeSince = null
    }

    @Synchronized
    override fun resume() {
        // A null activeSince means paused, so a second resume does not restart the clock, and a
        // closed tracker never restarts it.
        if (activeSince == null && !closed) activeSince = System.currentTimeMillis()
    }

    override fun track(eventName: String) = track(eventName, null)

    override fun track(eventName: String, properties: EventProperties?) = tracker(eventName, properties, mapOf(VIEW_ID to viewId))

    @Synchronized
    override fun updateContentPercentageViewed(percent: Float) {
        // Keeps the maximum, so scrolling back up never lowers the reported share.
        percentViewed = max(percentViewed, percent)
    }

    @Synchronized
    override fun close() {
        if (closed) return
        pause()
        closed = true
        tracker(PAGE_LEAVE, null, mapOf(VIEW_ID to viewId, "activeSeconds" to activeMillis / 1000.0, "percentViewed" to percentViewed))
    }

    private companion object {
        const val PAGE_VIEW = "page_view"
        const val PAGE_LEAVE = "page_leave"
        const val VIEW_ID = "viewId"
    }
}
