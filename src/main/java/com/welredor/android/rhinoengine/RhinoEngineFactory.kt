/*
 * Creates script engines that all share one single-thread scheduler, so their work runs one task
 * at a time on the thread named welredor-engine.
 */
package com.welredor.android.rhinoengine

import com.welredor.android.engine.EngineImplementation
import com.welredor.android.engine.EngineImplementationFactory
import com.welredor.android.engine.EngineTracker
import com.welredor.android.logging.Logger
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors

/**
 * Rhino engines, all run on one engine thread. In developer mode every call into the script is logged.
 */
internal class RhinoEngineFactory(
    private val logger: Logger,
    private val developerMode: () -> Boolean
) : EngineImplementationFactory {

    private val scheduler = Schedulers.from(Executors.newSingleThreadExecutor { Thread(it, "welredor-engine") })

    /**
     * engineId is not used; each call returns a new engine.
     */
    override fun create(engineId: Int): EngineImplementation = RhinoEngineImplementation()

    override fun scheduler(): Scheduler = scheduler

    /**
     * Checked on each call, so a tracker is returned only while developer mode is on at that
     * moment; otherwise there is none.
     */
    override fun getEngineTracker(): EngineTracker? =
        if (developerMode()) {
            object : EngineTracker {
                override fun trackCall(name: String, args: Map<String, String>) {
                    logger.v { "Engine call $name: $args" }
                }
            }
        } else null
}
