/*
 * Turns the system's connectivity callbacks into a shared online flag and a stream of changes. The
 * state flow is seeded once from checkOnline when the monitor is built. After that it is updated
 * only by callbacks registered while some collector of online is active. Each collector registers
 * its own callback, gets the current value first, and sees only real changes after that.
 */
package com.evvanex.app.data.local

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Tracks whether the device currently has an internet-capable network and
 * exposes it as a state flow and a change flow.
 */
class NetworkMonitor(context: Context) {
  private val connectivity =
    context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
      as ConnectivityManager

  /**
   * Outside collection of online nothing updates this value, so it can lag behind the real network
   * state.
   */
  private val _isOnline = MutableStateFlow(checkOnline())
  val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

  /**
   * This is a cold flow, so every collector registers a separate callback and unregisters it in
   * awaitClose when collection stops.
   */
  val online: Flow<Boolean> = callbackFlow {
    val callback =
      object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
          publish(true)
        }

        // The lost network may not be the active one, so the state is recomputed from the active
        // network instead of forced to false.
        override fun onLost(network: Network) {
          publish(checkOnline())
        }

        override fun onCapabilitiesChanged(
          network: Network,
          networkCapabilities: NetworkCapabilities,
        ) {
          // Only the active network speaks for the device; a secondary network's changes are
          // ignored. Stricter than checkOnline: an unvalidated Wi-Fi network reports false here
          // but true there.
          if (network != connectivity.activeNetwork) return
          publish(
            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
              networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
          )
        }

        // Updates the shared state and this collector's channel together; trySend does not
        // suspend, so it can be called from the callback thread.
        private fun publish(value: Boolean) {
          _isOnline.value = value
          trySend(value)
        }
      }
    val request =
      NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
    connectivity.registerNetworkCallback(request, callback)
    // Emits the current value at once, so a new collector does not wait for the first callback.
    trySend(_isOnline.value)
    awaitClose { connectivity.unregisterNetworkCallback(callback) }
  }.distinctUntilChanged()

  /**
   * Needs internet capability plus validation or a Wi-Fi, cellular or Ethernet transport; for
   * example, unvalidated Wi-Fi with internet capability gives true, and no active network or no
   * capabilities gives false.
   */
  fun checkOnline(): Boolean {
    val network = connectivity.activeNetwork ?: return false
    val caps = connectivity.getNetworkCapabilities(network) ?: return false
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
      (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ||
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
  }
}
