/*
 * Holds app-wide constants, here only the app title string.
 */
package com.evvanex.app.constants

object AppConstants {
    const val APP_TITLE = "Evvanex"
}
