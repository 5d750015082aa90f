/*
 * Request body naming the device and the trusted contacts it adds.
 */
package com.solrodor.deepfakeapp.network

data class AddTrustedContactsRequest(
    val device_id: String,
    val contacts: List<TrustedContactItem>
)
