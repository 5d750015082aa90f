/*
 * Carries the three identifiers of one device replacement request, all required and non-null.
 */
package com.solrodor.deepfakeapp.network

data class DeviceReplacementRequestReference(
    val request_id: String,
    val device_replacement_token: String,
    val device_id: String,
)
