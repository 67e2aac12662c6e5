package com.welredor.android.metrics

import com.welredor.android.logging.Logger

/**
 * Measures the SDK's own work (time, memory, sizes) and writes it to the developer log.
 */
internal class MetricTracker(private val logger: Logger) {

    fun trackTime(block: () -> Unit, metric: (Long) -> Metric) {
        val start = System.currentTimeMillis()
        block()
        trackMetric(metric(System.currentTimeMillis() - start))
    }

    fun trackMemory() {
        val runtime = Runtime.getRuntime()
        trackMetric(Metric("memory_used_bytes", runtime.totalMemory() - runtime.freeMemory()))
    }

    fun trackMetric(metric: Metric) {
        logger.v { "Metric ${metric.name} = ${metric.value}" }
    }
}
