/*
 * Data classes for the multi-step device flows: adding a device, replacing one, re-enrolling,
 * switching a flow's route, and approving from a trusted device. A start response hands out a
 * request id and token. Later bodies send these back with the device id, either as
 * DeviceAdditionRequestReference or as separate fields. Status responses drive the next step
 * through next_step, can_* flags, pairing fields and flash-call fields. The trusted device matches
 * a pairing code, receives a signature payload and returns a signed DeviceApprovalDecisionRequest.
 */
package com.solrodor.deepfakeapp.network

/**
 * Device addition, replacement, re-enrollment, route change and device-approval bodies. Requests
 * keep the property names their callers build; responses keep the snake_case keys read. Only
 * success is required in a response; flags default to false and the rest to null.
 */
data class DeviceAdditionApprovingDevicesRequest(
    val user_action_token: String,
    val mode: String,
    val device_id: String,
    val device_public_key: String,
    val android_id: String? = null
)

/**
 * All three fields are required, unlike DeviceReplacementDeviceDto, where only device_id is.
 */
data class DeviceAdditionApprovingDeviceDto(
    val database_id: String,
    val device_id: String,
    val description: String
)

data class DeviceAdditionApprovingDevicesResponse(
    val success: Boolean,
    val message: String? = null,
    val devices: List<DeviceAdditionApprovingDeviceDto> = emptyList()
)

/**
 * request_id, device_addition_token and device_id are what the later addition bodies need as
 * request_id, request_token and device_id. All three are nullable here, so each must be checked
 * before use.
 */
data class StartDeviceAdditionResponse(
    val success: Boolean,
    val message: String? = null,
    val request_id: String? = null,
    val device_addition_token: String? = null,
    val signature_payload: String? = null,
    val device_id: String? = null,
    val device_description: String? = null,
    val phone_number: String? = null,
    val request_expires_at: String? = null,
    val status: String? = null,
    val next_step: String? = null,
    val can_change_route: Boolean = false,
    val change_route_endpoint: String? = null,
    val route_confirmation: String? = null,
    val suggested_action: String? = null
)

/**
 * Identifies a device-addition request for the later calls, as DeviceReplacementRequestReference
 * does for a replacement.
 */
data class DeviceAdditionRequestReference(
    val request_id: String,
    val request_token: String,
    val device_id: String
)

/**
 * Pairing and flash-call data share this one body. A reader has to look at next_step,
 * pairing_required and the nullable flash-call fields to know which one applies.
 * initial_signature_payload and final_signature_payload are separate values for the two signing
 * steps.
 */
data class DeviceAdditionStatusResponse(
    val success: Boolean,
    val message: String? = null,
    val status: String? = null,
    val user_instruction: String? = null,
    val approval_instruction: String? = null,
    val device_description: String? = null,
    val phone_number: String? = null,
    val next_step: String? = null,
    val request_expires_at: String? = null,
    val phone_verification_request_id: String? = null,
    val gateway_phone_number: String? = null,
    val flash_call_nonce: String? = null,
    val flash_call_expires_at: String? = null,
    val can_retry_flash_call: Boolean = false,
    val can_retry_existing_device_approval: Boolean = false,
    val can_resend_email: Boolean = false,
    val can_cancel: Boolean = false,
    val can_change_route: Boolean = false,
    val change_route_endpoint: String? = null,
    val route_summary: String? = null,
    val pairing_required: Boolean = false,
    val pairing_code: String? = null,
    val pairing_uri: String? = null,
    val pairing_code_length: Int? = null,
    val initial_signature_payload: String? = null,
    val final_signature_payload: String? = null,
    val user_id: String? = null,
    val completed_identity_id: String? = null,
    val failure_reason: String? = null
)

/**
 * Repeats the request_id, request_token and device_id trio of DeviceAdditionRequestReference and
 * adds the device's signature.
 */
data class ConfirmDeviceAdditionDeviceRequest(
    val request_id: String,
    val request_token: String,
    val device_id: String,
    val signature: String
)

/**
 * The answer to the new device's signed confirmation: the pairing code to show, or the flash call
 * to wait for. Device replacement answers in the same shape.
 */
data class ConfirmDeviceAdditionDeviceResponse(
    val success: Boolean,
    val message: String? = null,
    val status: String? = null,
    val next_step: String? = null,
    val pairing_required: Boolean = false,
    val pairing_code: String? = null,
    val pairing_uri: String? = null,
    val pairing_code_length: Int? = null,
    val phone_verification_request_id: String? = null,
    val gateway_phone_number: String? = null,
    val nonce: String? = null,
    val phone_number: String? = null,
    val verification_expires_at: String? = null
)

/**
 * Carries two identifiers: request_id for the addition and verification_request_id for the phone
 * check. They are not interchangeable.
 */
data class ConfirmDeviceAdditionFlashCallRequest(
    val request_id: String,
    val request_token: String,
    val verification_request_id: String,
    val phone_number: String,
    val caller_phone: String,
    val device_id: String,
    val nonce: String
)

class ConfirmDeviceAdditionFlashCallResponse

/**
 * The addition id travels as addition_request_id here, not request_id as in the confirm bodies.
 */
data class RetryDeviceAdditionFlashCallRequest(
    val addition_request_id: String,
    val request_token: String,
    val device_id: String
)

/**
 * Has the same shape as RetryDeviceReplacementFlashCallResponse, but the two are separate types.
 */
data class RetryDeviceAdditionFlashCallResponse(
    val success: Boolean,
    val message: String? = null,
    val status: String? = null,
    val phone_verification_request_id: String? = null,
    val phone_number: String? = null,
    val gateway_phone_number: String? = null,
    val nonce: String? = null,
    val verification_expires_at: String? = null
)

data class DeviceAdditionFinalChallengeResponse(
    val success: Boolean,
    val message: String? = null,
    val signature_payload: String? = null
)

/**
 * The final step sends the payload itself under signature_payload. The replacement's final step
 * instead sends a field named signature.
 */
data class ConfirmDeviceAdditionFinalDeviceRequest(
    val request_id: String,
    val request_token: String,
    val device_id: String,
    val signature_payload: String
)

/**
 * authentication_required defaults to false, and both token and trusted_device_token are nullable,
 * so success can arrive without either token.
 */
data class ConfirmDeviceAdditionFinalDeviceResponse(
    val success: Boolean,
    val message: String? = null,
    val status: String? = null,
    val token: String? = null,
    val trusted_device_token: String? = null,
    val user_id: String? = null,
    val identity_id: String? = null,
    val phone_number: String? = null,
    val device_description: String? = null,
    val authentication_required: Boolean = false
)

/**
 * Uses camelCase keys, unlike the snake_case keys of the other addition requests.
 */
data class CancelDeviceAdditionRequest(
    val requestId: String,
    val requestToken: String,
    val deviceId: String
)

data class CancelDeviceAdditionResponse(
    val success: Boolean,
    val message: String? = null
)

/**
 * Names two devices: target_device_id and replacement_device_id. Only public_key and the
 * identifiers are required; the device descriptors may be null.
 */
data class StartDeviceReenrollmentRequest(
    val authorization_action_token: String,
    val device_choice_intent: String,
    val target_device_id: String,
    val replacement_device_id: String,
    val public_key: String,
    val android_id: String? = null,
    val device_model: String? = null,
    val device_description: String? = null,
    val sim_hash: String? = null
)

/**
 * email_sent defaults to false; requested_device and source_device reuse the replacement device
 * shape.
 */
data class StartDeviceReenrollmentResponse(
    val success: Boolean,
    val message: String? = null,
    val request_id: String? = null,
    val requested_device: DeviceReplacementDeviceDto? = null,
    val source_device: DeviceReplacementDeviceDto? = null,
    val deep_link: String? = null,
    val next_step: String? = null,
    val email_sent: Boolean = false
)

/**
 * Mixes a camelCase requestId with snake_case device fields in one body.
 */
data class DeviceReenrollmentChallengeRequest(
    val requestId: String,
    val device_id: String,
    val public_key: String,
    val android_id: String? = null
)

data class DeviceReenrollmentChallengeResponse(
    val success: Boolean,
    val message: String? = null,
    val challenge: String? = null,
    val challenge_token: String? = null,
    val signing_payload: String? = null
)

/**
 * challenge and challenge_token are required here but nullable in
 * DeviceReenrollmentChallengeResponse. A caller must have both, plus device_signed_payload, before
 * completing.
 */
data class DeviceReenrollmentCompleteRequest(
    val requestId: String,
    val device_id: String,
    val public_key: String,
    val android_id: String? = null,
    val challenge: String,
    val challenge_token: String,
    val device_signed_payload: String
)

data class DeviceReenrollmentCompleteResponse(
    val success: Boolean,
    val message: String? = null,
    val code: String? = null,
    val device_description: String? = null,
    val user_id: String? = null,
    val phone_number: String? = null
)

class DeviceReenrollmentNotificationAckRequest
class DeviceReenrollmentNotificationAckResponse

data class DeviceReenrollmentActionContextRequest(
    val reenrollment_request_id: String? = null,
    val device_id: String,
    val public_key: String,
    val android_id: String? = null,
    val device_model: String? = null
)

/**
 * notification_due and email_authorized are nullable Booleans, so null is a third state beside
 * true and false.
 */
data class DeviceReenrollmentActionContextResponse(
    val success: Boolean,
    val message: String? = null,
    val reenrollment_request_id: String? = null,
    val notification_due: Boolean? = null,
    val notification_title: String? = null,
    val notification_message: String? = null,
    val deep_link: String? = null,
    val email_authorized: Boolean? = null
)

/**
 * Every key is camelCase; only newDeviceAndroidId may be left null.
 */
data class DeviceReenrollmentEmailAuthorizationRequest(
    val requestId: String,
    val userId: String,
    val newPublicKey: String,
    val newDeviceAndroidId: String? = null
)

data class DeviceReenrollmentEmailAuthorizationResponse(
    val success: Boolean,
    val message: String? = null
)

/**
 * old_device_availability is a required non-null Boolean and new_device_description a required
 * String. replacement_reason_details, new_sim_hash and new_subscription_hash are optional.
 */
data class StartDeviceReplacementRequest(
    val device_action_token: String,
    val account_choice: String,
    val source_device_id: String,
    val old_device_availability: Boolean,
    val replacement_reason: String,
    val replacement_reason_details: String? = null,
    val new_device_id: String,
    val new_device_public_key: String,
    val new_android_id: String? = null,
    val new_device_model: String? = null,
    val new_device_description: String,
    val new_sim_hash: String? = null,
    val new_subscription_hash: String? = null
)

/**
 * device_id is the only required field; description and primary_phone_number may be null.
 */
data class DeviceReplacementDeviceDto(
    val database_id: String? = null,
    val device_id: String,
    val description: String? = null,
    val primary_phone_number: String? = null
)

class DeviceReplacementTransferredPhoneDto

data class DeviceReplacementReasonOptionDto(
    val code: String,
    val label: String
)

data class DeviceReplacementActionRequest(
    val device_action_token: String,
    val action: String
)

/**
 * Both reason lists default to empty, so a screen can list them without a null check.
 */
data class DeviceReplacementActiveDevicesResponse(
    val success: Boolean,
    val message: String? = null,
    val devices: List<DeviceReplacementDeviceDto> = emptyList(),
    val available_replacement_reasons: List<DeviceReplacementReasonOptionDto> = emptyList(),
    val unavailable_replacement_reasons: List<DeviceReplacementReasonOptionDto> = emptyList()
)

data class StartDeviceReplacementPhoneVerificationResponse(
    val success: Boolean,
    val message: String? = null,
    val status: String? = null,
    val next_step: String? = null,
    val phone_verification_request_id: String? = null,
    val phone_number: String? = null,
    val gateway_phone_number: String? = null,
    val nonce: String? = null,
    val verification_expires_at: String? = null
)

/**
 * device_replacement_request_id names the replacement and request_id names the phone check; both
 * are required.
 */
data class ConfirmDeviceReplacementFlashCallRequest(
    val device_replacement_request_id: String,
    val device_replacement_token: String,
    val request_id: String,
    val phone_number: String,
    val caller_phone: String,
    val device_id: String,
    val nonce: String
)

class ConfirmDeviceReplacementFlashCallResponse

data class RetryDeviceReplacementFlashCallRequest(
    val replacement_request_id: String,
    val replacement_token: String,
    val device_id: String
)

/**
 * Has the same shape as RetryDeviceAdditionFlashCallResponse, so replacement and addition retries
 * can be shown the same way.
 */
data class RetryDeviceReplacementFlashCallResponse(
    val success: Boolean,
    val message: String? = null,
    val status: String? = null,
    val phone_verification_request_id: String? = null,
    val phone_number: String? = null,
    val gateway_phone_number: String? = null,
    val nonce: String? = null,
    val verification_expires_at: String? = null
)

data class ConfirmDeviceReplacementNewDeviceRequest(
    val request_id: String,
    val device_replacement_token: String,
    val device_id: String,
    val signature: String
)

/** Device replacement answers the new device's confirmation in the addition's shape. */
typealias ConfirmDeviceReplacementNewDeviceResponse = ConfirmDeviceAdditionDeviceResponse

/**
 * The security_wait flags are nullable here, while DeviceReplacementStatusResponse defaults them
 * to false, so null has to be handled only in this body.
 */
data class DeviceReplacementFinalChallengeResponse(
    val success: Boolean,
    val message: String? = null,
    val signature_payload: String? = null,
    val security_wait_required: Boolean? = null,
    val security_wait_completed: Boolean? = null,
    val security_wait_until: String? = null,
    val security_wait_remaining_seconds: Long? = null
)

/**
 * Sends a field named signature, unlike the addition's final body, which sends signature_payload.
 */
data class ConfirmDeviceReplacementFinalDeviceRequest(
    val request_id: String,
    val device_replacement_token: String,
    val device_id: String,
    val signature: String
)

/**
 * Uses camelCase keys, like the cancel requests.
 */
data class DeviceReplacementStatusRequest(
    val requestId: String,
    val requestToken: String,
    val deviceId: String
)

/**
 * phone_verification_request_id appears at top level as well as beside the nested
 * phone_verification object. final_challenge and initial_challenge each wrap a nullable
 * signature_payload, so a payload may be missing at either level.
 */
data class DeviceReplacementStatusResponse(
    val success: Boolean,
    val message: String? = null,
    val status: String? = null,
    val user_instruction: String? = null,
    val phone_verification: DeviceReplacementPhoneVerificationDto? = null,
    val can_retry_flash_call: Boolean = false,
    val old_device_challenge: DeviceReplacementOldDeviceChallengeDto? = null,
    val source_device: DeviceReplacementDeviceDto? = null,
    val requested_device: DeviceReplacementDeviceDto? = null,
    val completed_device: DeviceReplacementDeviceDto? = null,
    val old_device_available: Boolean? = null,
    val replacement_reason: String? = null,
    val replacement_reason_details: String? = null,
    val phone_verification_request_id: String? = null,
    val request_expires_at: String? = null,
    val can_resend_email: Boolean = false,
    val can_cancel: Boolean = false,
    val can_change_route: Boolean = false,
    val change_route_endpoint: String? = null,
    val route_summary: String? = null,
    val security_wait_required: Boolean = false,
    val security_wait_completed: Boolean = false,
    val security_wait_until: String? = null,
    val security_wait_remaining_seconds: Long? = null,
    val next_step: String? = null,
    val final_challenge: DeviceReplacementChallengeDto? = null,
    val initial_challenge: DeviceReplacementChallengeDto? = null,
    val failure_reason: String? = null
)

data class DeviceReplacementPhoneVerificationDto(
    val status: String? = null,
    val phone_number: String? = null,
    val gateway_phone_number: String? = null,
    val nonce: String? = null,
    val expires_at: String? = null
)

/**
 * Mirrors the pairing fields of the addition responses, but pairing_required is nullable here.
 */
data class DeviceReplacementOldDeviceChallengeDto(
    val instruction: String? = null,
    val pairing_required: Boolean? = null,
    val pairing_code: String? = null,
    val pairing_uri: String? = null,
    val pairing_code_length: Int? = null
)

data class DeviceReplacementChallengeDto(
    val signature_payload: String? = null
)

/**
 * reason is required, which CancelDeviceAdditionRequest does not have.
 */
data class CancelDeviceReplacementRequest(
    val requestId: String,
    val requestToken: String,
    val deviceId: String,
    val reason: String
)

data class DeviceReplacementActionResponse(
    val success: Boolean,
    val message: String? = null
)

class DeviceReplacementOldDevicePendingResponse
class RejectDeviceReplacementOldDeviceRequest

/**
 * addition_request_token and replacement_request_token are both optional, and
 * replacement_old_device_available is a nullable Boolean, so any of them may be omitted.
 */
data class ChangeDeviceOperationRouteRequest(
    val request_type: String,
    val request_id: String,
    val device_id: String,
    val target_action: String,
    val replacement_old_device_available: Boolean? = null,
    val addition_request_token: String? = null,
    val replacement_request_token: String? = null
)

/**
 * unchanged defaults to false. A fresh device_action_token and its lifetime in seconds may come
 * back, both nullable.
 */
data class ChangeDeviceOperationRouteResponse(
    val success: Boolean,
    val message: String? = null,
    val unchanged: Boolean = false,
    val device_action_token: String? = null,
    val device_action_token_expires_in_seconds: Int? = null
)

data class DeviceApprovalDeviceDto(
    val device_id: String? = null,
    val description: String? = null,
    val device_model: String? = null
)

data class DeviceApprovalTransferredPhoneDto(
    val phone_number: String? = null,
    val masked_phone_number: String? = null
) {
    /**
     * Prefers the masked number when it has non-space text, otherwise falls back to phone_number
     * or "". For example, masked "***12" and phone "0501234512" yield "***12". A blank masked
     * value with phone "0501234512" yields the phone number, and both values null yield "".
     */
    fun displayLabel(): String = masked_phone_number?.takeIf { it.isNotBlank() } ?: phone_number.orEmpty()
}

data class PendingDeviceApprovalDto(
    val request_id: String,
    val request_type: String,
    val title: String? = null,
    val requested_device: DeviceApprovalDeviceDto? = null,
    val source_device: DeviceApprovalDeviceDto? = null,
    val masked_requested_phone_number: String? = null,
    val expires_at: String? = null
)

/**
 * success defaults to false; pairing_code_length is sent once for the whole list rather than per
 * request.
 */
data class PendingDeviceApprovalsResponse(
    val success: Boolean = false,
    val message: String? = null,
    val requests: List<PendingDeviceApprovalDto> = emptyList(),
    val pairing_code_length: Int? = null
)

data class DeviceApprovalPairingChallengeRequest(
    val device_id: String,
    val pairing_code: String
)

/**
 * What the trusted device is asked to approve once the pairing code matched, and the payload it
 * signs for its decision.
 */
data class DeviceApprovalPairingChallengeResponse(
    val success: Boolean,
    val message: String? = null,
    val request_id: String? = null,
    val request_type: String? = null,
    val title: String? = null,
    val question: String? = null,
    val source_device: DeviceApprovalDeviceDto? = null,
    val requested_device: DeviceApprovalDeviceDto? = null,
    val requested_phone_number: String? = null,
    val masked_requested_phone_number: String? = null,
    val transferred_phone_numbers: List<DeviceApprovalTransferredPhoneDto>? = null,
    val source_primary_phone_number: String? = null,
    val replacement_reason: String? = null,
    val replacement_reason_label: String? = null,
    val replacement_reason_details: String? = null,
    val challenge_expires_at: String? = null,
    val signature_payload_version: String? = null,
    val signature_payload: String? = null
)

/**
 * decision, signature and the request's id and type are required; rejection_reason is the only
 * optional field.
 */
data class DeviceApprovalDecisionRequest(
    val device_id: String,
    val request_id: String,
    val request_type: String,
    val decision: String,
    val signature: String,
    val rejection_reason: String? = null
)

/**
 * success defaults to false, so a constructor call without it yields a failed decision.
 */
data class DeviceApprovalDecisionResponse(
    val success: Boolean = false,
    val message: String? = null,
    val status: String? = null
)
