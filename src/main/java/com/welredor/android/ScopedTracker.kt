package com.welredor.android

import java.io.Closeable

/**
 * Extends Closeable so a scope can be released with use once the container is done. Pause and
 * resume mark stretches where the container is not being tracked.
 */
interface ScopedTracker: Closeable {
    /**
     * Pause tracking the container.
     */
    fun pause()

    /**
     * Resume tracking the container.
     */
    fun resume()

    /**
     * Tracks reactions event for the content container.
     *
     * @param eventName name of the reactions event
     */
    fun track(eventName: String)

    /**
     * Tracks reactions event for the content container.
     *
     * @param eventName name of the reactions event
     * @param properties additional properties to be tracked with the event (key/value pairs)
     */
    fun track(eventName: String, properties: EventProperties?)

    /**
     *  Updates the content percentage viewed for this container.
     *
     *  @param percent percentage of the content the user viewed
     */
    fun updateContentPercentageViewed(percent: Float)
}
