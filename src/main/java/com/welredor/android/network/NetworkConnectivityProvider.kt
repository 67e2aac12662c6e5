/*
 * Tracks whether the device has a connected network. The status is read once at construction, then
 * each registered callback pushes a new one; observers see the current value first and only
 * changes after it.
 */
package com.welredor.android.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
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

    private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * manager is declared above so it is set before status() runs here.
     */
    private val subject = BehaviorSubject.createDefault(status())

    /**
     * distinctUntilChanged folds repeated CONNECTED pushes from several networks into one
     * emission.
     */
    val observable: Observable<Status> = subject.distinctUntilChanged()

    init {
        val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        manager.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = subject.onNext(Status.CONNECTED)

            // Another network may still be up.
            override fun onLost(network: Network) = subject.onNext(status())
        })
    }

    @Suppress("DEPRECATION")
    private fun status() = if (manager.activeNetworkInfo?.isConnected == true) Status.CONNECTED else Status.NOT_CONNECTED
}
