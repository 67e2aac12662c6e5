package com.welredor.android

/**
 * Tracks one page view: its events, the time it is shown and how much of it was seen.
 */
interface PageTracker : ScopedTracker
