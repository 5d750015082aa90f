/*
 * The server's attestation challenge: a nonce, with an optional lifetime in milliseconds.
 */
package com.solrodor.deepfakeapp.network

data class AttestationChallengeResponse(
    val status: String,
    val nonce: String,
    val expires_in_ms: Long? = null
)
