package com.welredor.android.thirdparty

import com.welredor.android.engine.EventSyncEngine
import io.reactivex.Completable
import io.reactivex.subjects.BehaviorSubject

/**
 * Hands the engine's segments to the ad servers: they become the SDK's current reactions.
 */
internal class ThirdPartyDataEventProcessor {

    private val reactions = BehaviorSubject.createDefault<Map<String, List<Number>>>(emptyMap())

    val currentReactions: Map<String, List<Number>> get() = reactions.value!!

    /** [initial] the stored user and segments, used until the engine gives its own. */
    fun process(initial: Pair<String, List<Int>>, engine: EventSyncEngine): Completable =
        engine.querySegmentsObservable()
            .startWith(initial)
            .doOnNext { (_, segments) -> reactions.onNext(AD_SERVERS.associateWith { segments }) }
            .ignoreElements()

    private companion object {
        val AD_SERVERS = listOf("appnexus_adserver", "dfp")
    }
}
