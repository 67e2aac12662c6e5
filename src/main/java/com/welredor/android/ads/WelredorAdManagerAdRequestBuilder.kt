package com.welredor.android.ads

import android.location.Location
import android.os.Bundle
import androidx.annotation.Keep
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.mediation.MediationExtrasReceiver
import com.google.android.gms.ads.mediation.NetworkExtras
import com.google.android.gms.ads.mediation.customevent.CustomEvent
import com.welredor.android.WelredorSdk

/**
 * This is the Welredor variant of the [AdManagerAdRequest.Builder]. It is
 * used to generate a [AdManagerAdRequest] built with the Welredor targeting keys and values.
 *
 * @param welredor this is the [WelredorSdk] to obtain the targeting keys and values from.
 */
@Keep
class WelredorAdManagerAdRequestBuilder(private val welredor: WelredorSdk) {

    /**
     * All calls mutate this single underlying builder and return this wrapper, so setters can be
     * chained in any order before build.
     */
    private val builder = AdManagerAdRequest.Builder()

    /**
     * Adds a category exclusion to the ad request.
     *
     * @param categoryExclusion The category to be excluded.
     */
    fun addCategoryExclusion(categoryExclusion: String) =
        apply { builder.addCategoryExclusion(categoryExclusion) }

    /**
     * see [AdManagerAdRequest.Builder.addCustomEventExtrasBundle]
     */
    fun addCustomEventExtrasBundle(
        adapterClass: Class<out CustomEvent>,
        customEventExtras: Bundle
    ) =
        apply { builder.addCustomEventExtrasBundle(adapterClass, customEventExtras) }

    /**
     * see [AdManagerAdRequest.Builder.addCustomTargeting]
     */
    fun addCustomTargeting(
        key: String,
        value: String
    ) = apply { builder.addCustomTargeting(key, value) }

    /**
     * see [AdManagerAdRequest.Builder.addCustomTargeting]
     */
    fun addCustomTargeting(
        key: String,
        values: MutableList<String>
    ) = apply { builder.addCustomTargeting(key, values) }

    /**
     * see [AdManagerAdRequest.Builder.addKeyword]
     */
    fun addKeyword(keyword: String) = apply { builder.addKeyword(keyword) }

    /**
     * see [AdManagerAdRequest.Builder.addNetworkExtras]
     */
    @Suppress("DEPRECATION", "ReplaceWith")
    @Deprecated("")
    fun addNetworkExtras(
        networkExtras: NetworkExtras
    ) = apply { builder.addNetworkExtras(networkExtras) }

    /**
     * see [AdManagerAdRequest.Builder.addNetworkExtrasBundle]
     */
    fun addNetworkExtrasBundle(
        adapterClass: Class<out MediationExtrasReceiver>,
        networkExtras: Bundle
    ) = apply { builder.addNetworkExtrasBundle(adapterClass, networkExtras) }

    /**
     * see [AdManagerAdRequest.Builder.buildWithWelredorTargeting]
     */
    fun build(): AdManagerAdRequest {
        // The Welredor targeting is read and added only here, so the segments, ids and time
        // reflect the SDK state at build time, not at construction. Each call adds the targeting
        // again to the same underlying builder, so values the caller set earlier under the same
        // keys may be affected by the Welredor ones.
        return builder.buildWithWelredorTargeting(welredor)
    }

    /**
     * see [AdManagerAdRequest.Builder.setContentUrl]
     */
    fun setContentUrl(contentUrl: String) = apply { builder.setContentUrl(contentUrl) }

    /**
     * see [AdManagerAdRequest.Builder.setHttpTimeoutMillis]
     */
    fun setHttpTimeoutMillis(timeoutMillis: Int) = apply { builder.setHttpTimeoutMillis(timeoutMillis) }

    /**
     * see [AdManagerAdRequest.Builder.setLocation]
     */
    fun setLocation(location: Location) = apply { builder.setLocation(location) }

    /**
     * see [AdManagerAdRequest.Builder.setNeighboringContentUrls]
     */
    fun setNeighboringContentUrls(neighboringContentUrls: MutableList<String>) =
        apply { builder.setNeighboringContentUrls(neighboringContentUrls) }

    /**
     * see [AdManagerAdRequest.Builder.setPublisherProvidedId]
     */
    fun setPublisherProvidedId(publisherProviderId: String) =
        apply { builder.setPublisherProvidedId(publisherProviderId) }

    /**
     * see [AdManagerAdRequest.Builder.setRequestAgent]
     */
    fun setRequestAgent(requestAgent: String) =
        apply { builder.setRequestAgent(requestAgent) }
}
