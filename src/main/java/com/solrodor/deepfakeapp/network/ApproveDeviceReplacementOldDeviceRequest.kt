/*
 * The old device's signed approval of a replacement request, with an optional pairing code.
 */
package com.solrodor.deepfakeapp.network

data class ApproveDeviceReplacementOldDeviceRequest(
    val request_id: String,
    val device_id: String,
    val signature: String,
    val pairing_code: String? = null
)
