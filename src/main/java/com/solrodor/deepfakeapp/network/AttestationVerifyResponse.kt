/*
 * Holds an attestation verification reply in which only status is required; every other field is
 * nullable and defaults to null, covering integrity flags, verdicts and a risk score.
 */
package com.solrodor.deepfakeapp.network

data class AttestationVerifyResponse(
    val status: String,
    val reason: String? = null,
    val classification: String? = null,
    val risk_score: Int? = null,
    val attestation_verified: Boolean? = null,
    val nonce_verified: Boolean? = null,
    val package_verified: Boolean? = null,
    val app_recognition_verdict: String? = null,
    val device_recognition_verdict: List<String>? = null,
    val has_basic_integrity: Boolean? = null,
    val has_device_integrity: Boolean? = null,
    val has_strong_integrity: Boolean? = null
)
