/*
 * Body for requestOtp; Gson writes the property name mobile as the JSON key.
 */
package com.evvanex.app.network

data class OtpRequest(val mobile: String)
