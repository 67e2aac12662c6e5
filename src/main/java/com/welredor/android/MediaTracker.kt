package com.welredor.android

/**
 * Media-specific tracking: playback state and duration are reported to the tracker as the media
 * plays.
 */
interface MediaTracker : EventTracker {
    /**
     * Pause media playback.
     */
    fun pause()

    /**
     * Start media playback at the provided position [startMillis].
     *
     * @param startMillis the start position of this video
     */
    fun play(startMillis: Long? = null)

    /**
     * Update the duration of the video. This can be done during video playback if the length of the video is unknown
     * at the start.
     *
     * @param durationMillis the total duration of this video
     */
    fun setDuration(durationMillis: Long)

    /**
     * Stop media playback.
     */
    fun stop()

    /**
     * A zero duration means the length is unknown, and setDuration can pass the real length later
     * during playback.
     */
    companion object {
        /**
         * Pass this value as the duration if the total duration of the media is unknown
         */
        const val UNKNOWN_DURATION = 0L
    }
}
