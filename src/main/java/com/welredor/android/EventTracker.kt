package com.welredor.android

/**
 * Tracks named events for one tracked item.
 */
interface EventTracker {
    fun track(eventName: String)

    fun track(eventName: String, properties: EventProperties?)
}
