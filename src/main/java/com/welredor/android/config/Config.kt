package com.welredor.android.config

import com.welredor.android.engine.model.LookalikeModel

/**
 * The workspace's settings from the SDK's server; the defaults hold until they arrive.
 */
data class Config(
    val eventsCacheSizeLimit: Int = 500,
    val errorQuotaPeriodInSeconds: Long = 3600,
    val errorQuotaLimit: Int = 10,
    val lookalikeModels: List<LookalikeModel> = emptyList()
)
