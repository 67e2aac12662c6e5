package com.welredor.android.common.model

/**
 * The error body the SDK's server sends with a failed request.
 */
data class RequestError(val code: Int? = null, val message: String? = null)
