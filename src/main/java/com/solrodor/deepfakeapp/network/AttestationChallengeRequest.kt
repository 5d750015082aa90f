/*
 * Asks for an attestation nonce for a device, optionally within a session.
 */
package com.solrodor.deepfakeapp.network

data class AttestationChallengeRequest(
    val device_id: String,
    val session_id: String? = null
)
