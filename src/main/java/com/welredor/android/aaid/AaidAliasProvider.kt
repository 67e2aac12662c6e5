/*
 * Looks up the device advertising ID once, off the calling thread, when the provider is
 * constructed, and turns the result into the alias state of the base provider named "aaid". The
 * constructor returns before the lookup ends, so no alias exists right after construction.
 */
package com.welredor.android.aaid

import android.content.Context
import androidx.annotation.Keep
import androidx.annotation.RequiresPermission
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.welredor.android.identity.AliasProvider
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.IOException

/**
 * This is an implementation of a [AliasProvider] which retrieves the AAID from Google Play Services.
 */
@Keep
class AaidAliasProvider @RequiresPermission constructor(private val context: Context) :
    AliasProvider("aaid") {

    companion object {
        private const val TAG = "aaid"
    }

    /**
     * The callable runs on the io scheduler. IOException and both Play Services availability
     * errors are dropped without a report; any other failure goes to reportError, and the alias is
     * left as it was.
     */
    init {
        Single.fromCallable {
            AdvertisingIdClient.getAdvertisingIdInfo(context)
        }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    when (it) {
                        is IOException,
                        is GooglePlayServicesNotAvailableException -> {
                            // Not reported
                        }
                        is GooglePlayServicesRepairableException -> {
                            // Not reported
                        }
                        else -> reportError(it)
                    }
                },
                onSuccess = {
                    if (it.isLimitAdTrackingEnabled) {
                        // With limit ad tracking on, the alias is cleared rather than set to the
                        // returned ID, so an ID set earlier is not kept.
                        clearAlias()
                    } else {
                        setAlias(it.id)
                    }
                }
            )
    }
}
