package com.evvanex.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Robolectric's network has no internet capability of its own: these switch the device's network
 * on and off as the system would, through the callbacks that NetworkMonitor registers.
 */
object TestNetwork {
    private fun manager(context: Context) =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    fun online(context: Context) {
        val cm = manager(context)
        val network = cm.activeNetwork ?: error("no network")
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(network, caps)
        shadowOf(cm).networkCallbacks.toList().forEach { it.onAvailable(network) }
    }

    fun offline(context: Context) {
        val cm = manager(context)
        val network = cm.activeNetwork ?: return
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance())
        shadowOf(cm).networkCallbacks.toList().forEach { it.onLost(network) }
    }
}
