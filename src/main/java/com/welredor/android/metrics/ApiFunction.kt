package com.welredor.android.metrics

/**
 * Public SDK calls whose use is tracked.
 */
enum class ApiFunction {
    ADD_REACTION_SEGMENTS
}
