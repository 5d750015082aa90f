/*
 * Request body pairing a string device id with an integer phone id.
 */
package com.solrodor.deepfakeapp.network

data class BindDeviceRequest(
    val device_id: String,
    val phone_id: Int
)
