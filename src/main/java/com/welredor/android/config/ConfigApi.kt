/*
 * Retrofit endpoints for the workspace configuration and the raw segment script.
 */
package com.welredor.android.config

import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.GET

internal interface ConfigApi {
    @GET("config")
    fun config(): Single<Config>

    @GET("script")
    fun script(): Single<ResponseBody>
}
