package com.welredor.android.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Whether the device is online now, and each change after that.
 */
internal class NetworkConnectivityProvider(context: Context) {

    enum class Status {
        CONNECTED,
        NOT_CONNECTED
    }

    private val subject = BehaviorSubject.create<Status>()

    val observable: Observable<Status> = subject.distinctUntilChanged()

    init {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        subject.onNext(if (manager.activeNetworkInfo?.isConnected == true) Status.CONNECTED else Status.NOT_CONNECTED)
        manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = subject.onNext(Status.CONNECTED)

            override fun onLost(network: Network) = subject.onNext(Status.NOT_CONNECTED)
        })
    }
}
