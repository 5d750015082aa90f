/*
 * Carries the result of a device change request, with an optional binding id and expiry.
 */
package com.solrodor.deepfakeapp.network

data class WhatsAppDeviceChangeResponse(
    val ok: Boolean,
    val requestId: String,
    val accountId: String,
    val bindingId: String? = null,
    val status: String,
    val accountRemoval: Boolean = false,
    val expiresAt: String? = null
)
