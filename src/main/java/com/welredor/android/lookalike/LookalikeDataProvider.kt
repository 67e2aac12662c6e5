package com.welredor.android.lookalike

import com.welredor.android.config.ConfigProvider
import com.welredor.android.engine.model.LookalikeData
import io.reactivex.Observable

/**
 * The workspace's lookalike models, as the configuration gives them.
 */
internal class LookalikeDataProvider(private val configProvider: ConfigProvider) {
    fun lookalikeData(): Observable<LookalikeData> =
        configProvider.configuration.map { LookalikeData(it.lookalikeModels) }.distinctUntilChanged()
}
