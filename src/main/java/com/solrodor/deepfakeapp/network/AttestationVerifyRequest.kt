/*
 * Sends the nonce back with the integrity token and package name for verification.
 */
package com.solrodor.deepfakeapp.network

data class AttestationVerifyRequest(
    val device_id: String,
    val session_id: String? = null,
    val nonce: String,
    val integrity_token: String,
    val package_name: String
)
