// Stands in for ARCore's ArCoreApk (com.google.ar:core is not served here). This machine has no AR
// camera: availability comes from the system property evvanex.ar.available ("true" = supported and
// installed; anything else or unset = device not capable).
package com.google.ar.core

import android.app.Activity
import android.content.Context

object ArCoreApk {
    enum class Availability { SUPPORTED_INSTALLED, SUPPORTED_APK_TOO_OLD, SUPPORTED_NOT_INSTALLED, UNSUPPORTED_DEVICE_NOT_CAPABLE }

    fun getInstance(): ArCoreApk = this

    fun checkAvailability(context: Context): Availability =
        if (System.getProperty("evvanex.ar.available").toBoolean()) Availability.SUPPORTED_INSTALLED
        else Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE

    /** Nothing to install: the stand-in session needs no ARCore APK. */
    fun requestInstall(activity: Activity, userRequestedInstall: Boolean) {}
}
