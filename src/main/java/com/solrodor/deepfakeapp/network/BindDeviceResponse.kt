/*
 * Response body carrying a single status string and nothing else.
 */
package com.solrodor.deepfakeapp.network

data class BindDeviceResponse(
    val status: String
)
