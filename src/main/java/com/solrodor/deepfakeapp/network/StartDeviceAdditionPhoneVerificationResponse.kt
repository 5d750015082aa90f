/*
 * Holds a response of two boolean flags, fifteen optional strings and one optional integer as an
 * immutable data class with value-based equality, copy and toString.
 */
package com.solrodor.deepfakeapp.network

/**
 * Only success must be supplied; already_started falls back to false and every other field to
 * null, so readers must null-check ids and disconnect_after_seconds.
 */
data class StartDeviceAdditionPhoneVerificationResponse(
    val success: Boolean,
    val already_started: Boolean = false,
    val code: String? = null,
    val request_id: String? = null,
    val status: String? = null,
    val device_id: String? = null,
    val phone_number: String? = null,
    val phone_verification_request_id: String? = null,
    val attempt_id: String? = null,
    val verification_method: String? = null,
    val delivery_provider: String? = null,
    val gateway_phone_number: String? = null,
    val nonce: String? = null,
    val verification_expires_at: String? = null,
    val disconnect_after_seconds: Int? = null,
    val signature_payload_version: String? = null,
    val next_step: String? = null,
    val message: String? = null
)
