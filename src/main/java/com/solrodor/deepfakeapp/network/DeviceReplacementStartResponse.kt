/*
 * Holds the result of starting a device replacement: a required success flag, plus optional
 * details on the request, both devices, the signing challenge, the next step, any error and any
 * existing request.
 */
package com.solrodor.deepfakeapp.network

/**
 * Only success must be given; every other field defaults to null, or to false for
 * old_device_available and can_change_route, so a caller can pass just the fields it has.
 */
data class DeviceReplacementStartResponse(
    val success: Boolean,
    val code: String? = null,
    val selected_action: String? = null,
    val request_id: String? = null,
    val device_replacement_token: String? = null,
    val status: String? = null,
    val source_device: DeviceReplacementDeviceDto? = null,
    val requested_device: DeviceReplacementDeviceDto? = null,
    val old_device_available: Boolean = false,
    val replacement_mode: String? = null,
    val replacement_reason: String? = null,
    val replacement_reason_label: String? = null,
    val replacement_reason_details: String? = null,
    val challenge_nonce: String? = null,
    val challenge_expires_at: String? = null,
    val request_expires_at: String? = null,
    val signature_payload_version: String? = null,
    val signature_payload: String? = null,
    val next_step: String? = null,
    val field: String? = null,
    val message: String? = null,
    val route_confirmation: String? = null,
    val can_change_route: Boolean = false,
    val change_route_endpoint: String? = null,
    val existing_request_type: String? = null,
    val existing_request_id: String? = null,
    val existing_status: String? = null,
)
