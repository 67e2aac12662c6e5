/*
 * Supplies engine implementations by id, the scheduler they use and an optional engine tracker.
 */
package com.welredor.android.engine

import io.reactivex.Scheduler

internal interface EngineImplementationFactory {

    fun create(engineId: Int): EngineImplementation

    fun scheduler(): Scheduler

    fun getEngineTracker(): EngineTracker?
}
