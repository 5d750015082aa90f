/*
 * Carries the reply that opens a device-add request, with its nonce, expiry and signature payload.
 */
package com.solrodor.deepfakeapp.network

data class WhatsAppDeviceAddStartResponse(
    val requestId: String,
    val accountId: String,
    val phone: String,
    val nonce: String,
    val expiresAt: String,
    val signaturePayload: String,
    val status: String? = null,
    val verificationTransport: String? = null
)
