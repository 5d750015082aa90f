/*
 * Holds one reply to the final step of confirming a device replacement as a data class with
 * read-only properties, where nearly every field is optional so a partial reply can still be
 * built.
 */
package com.solrodor.deepfakeapp.network

/**
 * Only success must be given; every other field defaults to null, false, zero or an empty list.
 * The security-wait fields are nullable Booleans and a nullable Long, so a missing value stays
 * distinct from false or zero, unlike current_device and authentication_required.
 */
data class ConfirmDeviceReplacementFinalDeviceResponse(
    val success: Boolean,
    val already_completed: Boolean = false,

    val code: String? = null,
    val request_id: String? = null,
    val status: String? = null,
    val message: String? = null,

    val token: String? = null,
    val trusted_device_token: String? = null,
    val user_id: String? = null,

    val device_id: String? = null,
    val device_database_id: String? = null,
    val device_description: String? = null,
    val identity_id: String? = null,

    val primary_phone_id: String? = null,
    val primary_phone_number: String? = null,
    val primary_phone_binding_id: String? = null,
    val primary_sim_id: String? = null,

    val current_device: Boolean = false,
    val authentication_required: Boolean = false,

    val previous_device: DeviceReplacementDeviceDto? = null,
    val transferred_phones: List<DeviceReplacementTransferredPhoneDto> = emptyList(),

    val transferred_phone_count: Int = 0,
    val trusted_contacts_copied: Int = 0,
    val completion_email_sent: Boolean = false,

    val next_step: String? = null,

    val security_wait_required: Boolean? = null,
    val security_wait_completed: Boolean? = null,
    val security_wait_until: String? = null,
    val security_wait_remaining_seconds: Long? = null
)
