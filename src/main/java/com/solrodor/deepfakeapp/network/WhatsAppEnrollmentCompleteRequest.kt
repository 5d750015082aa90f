/*
 * Carries the request id, nonce and signature that complete an enrollment.
 */
package com.solrodor.deepfakeapp.network

data class WhatsAppEnrollmentCompleteRequest(
    val requestId: String,
    val nonce: String,
    val signature: String
)
