package com.evvanex.app.ui.measure

import android.content.Context

import com.google.ar.core.ArCoreApk

/**
 * Probes whether ARCore can be used on this device right now.
 *
 * The result is definitely supported, definitely not, or "can't tell"
 * ([State.UNKNOWN]), which does not count as supported.
 */
object ArAvailability {

    enum class State { SUPPORTED, UNSUPPORTED, UNKNOWN }

    fun check(context: Context): State =
        try {
            // The availability check can report a transient state while it is still resolving,
            // which falls to the else branch as UNKNOWN.
            when (ArCoreApk.getInstance().checkAvailability(context)) {
                // The device is capable; an outdated or missing ARCore APK
                // still counts as supported.
                ArCoreApk.Availability.SUPPORTED_INSTALLED,
                ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD,
                ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED ->
                    State.SUPPORTED
                // Only this result is a definite no from ARCore; every other unlisted result stays
                // UNKNOWN.
                ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE ->
                    State.UNSUPPORTED
                else -> State.UNKNOWN
            }
        } catch (t: Throwable) {
            // If even the probe fails, AR cannot be counted on.
            State.UNSUPPORTED
        }

    /** True only when the device is known to support ARCore. */
    fun isSupported(context: Context): Boolean = check(context) == State.SUPPORTED
}
