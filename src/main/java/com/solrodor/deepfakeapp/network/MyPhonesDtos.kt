/*
 * Request and response bodies for the account's phones: the device and number list, renaming a
 * device, and the multi-step binding of a number to a device, including transfer from another
 * device, cancel, removal and choosing the primary. The request_id that the start responses return
 * is what each later step of that request sends back, together with a device id. The steps hand
 * signature payloads out and take signatures back. The confirm-device reply carries a nonce that
 * the flash-call confirm sends back. PhoneBindingStatusResponse gathers the request's whole state
 * and the can_* flags for what may come next.
 */
package com.solrodor.deepfakeapp.network

/**
 * "My phones" bodies: the device and number list, phone-binding add/transfer/remove/set-primary
 * and the primary-phone change. Snake_case names match the JSON keys; every response's success is
 * required and the rest default, so a partial reply still parses.
 */
data class MyPhonesResponse(
    val success: Boolean,
    val error: String? = null,
    val details: String? = null,
    val devices: List<MyPhoneDeviceDto> = emptyList(),
    val pending_requests: List<PhoneBindingPendingRequestDto> = emptyList()
)

/**
 * Only device_id is required. phone_numbers defaults to an empty list, so a device reported
 * without numbers still parses and lists none.
 */
data class MyPhoneDeviceDto(
    val device_id: String,
    val android_id: String? = null,
    val model: String? = null,
    val description: String? = null,
    val status: String? = null,
    val status_reason: String? = null,
    val phone_numbers: List<MyPhoneNumberDto> = emptyList()
)

/**
 * id and phone_number are required. status defaults to an empty string rather than null, and the
 * flags default to false, so an absent can_remove or action_required reads as not removable and no
 * action needed. binding_id may be null, while RemovePhoneBindingRequest and
 * SetPrimaryPhoneBindingRequest both need a binding_id.
 */
data class MyPhoneNumberDto(
    val id: String,
    val binding_id: String? = null,
    val phone_number: String,
    val is_primary: Boolean = false,
    val is_verified: Boolean = false,
    val status: String = "",
    val can_remove: Boolean = false,
    val action_required: Boolean = false
)

/**
 * Only the new text goes in this body; ProfileRepository.updateMyPhoneDescription passes the
 * device id to the API call separately.
 */
data class UpdateMyPhoneDescriptionRequest(
    val description: String
)

/**
 * The updated device comes back in device, which may be null.
 */
data class UpdateMyPhoneDescriptionResponse(
    val success: Boolean,
    val message: String? = null,
    val error: String? = null,
    val device: MyPhoneDeviceDto? = null
)

/**
 * Opens an add request for phone_number on device_id; sim_hash is optional.
 */
data class StartPhoneBindingAddRequest(
    val phone_number: String,
    val device_id: String,
    val sim_hash: String? = null
)

/**
 * request_id names the new binding request in every later step. signature_payload comes with it,
 * and ConfirmPhoneBindingDeviceRequest is the step that sends a signature back for that request.
 */
data class StartPhoneBindingAddResponse(
    val success: Boolean,
    val message: String? = null,
    val request_id: String? = null,
    val signature_payload: String? = null,
    val phone_number: String? = null
)

/**
 * Acts on an existing request by its request_id from device_id; restart_from_beginning defaults to
 * false.
 */
data class StartPhoneBindingActionRequest(
    val request_id: String,
    val device_id: String,
    val restart_from_beginning: Boolean = false
)

/**
 * already_bound defaults to false, so only an explicit true from the server marks the number as
 * bound already. action_type arrives as a plain string; PhoneBindingFlowUiState.isTransfer
 * upper-cases its own action type before comparing it with TRANSFER, so letter case does not
 * matter there.
 */
data class StartPhoneBindingActionResponse(
    val success: Boolean,
    val message: String? = null,
    val already_bound: Boolean = false,
    val status: String? = null,
    val request_id: String? = null,
    val signature_payload: String? = null,
    val device_id: String? = null,
    val phone_number: String? = null,
    val action_type: String? = null,
    val request_source: String? = null,
    val next_step: String? = null,
    val target_device_description: String? = null,
    val source_binding_id: String? = null,
    val source_device_id: String? = null,
    val source_device_description: String? = null
)

/**
 * Sends this device's signature for the request; the reply carries the phone-verification data.
 */
data class ConfirmPhoneBindingDeviceRequest(
    val request_id: String,
    val device_id: String,
    val signature: String
)

/**
 * The flash-call confirm needs a nonce and two ids, binding_request_id and request_id. This reply
 * supplies the nonce and phone_verification_request_id, which is separate from the binding
 * request's own id.
 */
data class ConfirmPhoneBindingDeviceResponse(
    val success: Boolean,
    val message: String? = null,
    val phone_verification_request_id: String? = null,
    val gateway_phone_number: String? = null,
    val nonce: String? = null,
    val verification_expires_at: String? = null,
    val phone_number: String? = null,
    val status: String? = null
)

/**
 * Asks for the flash call again for the same request; only the request id and the device id are
 * sent.
 */
data class RetryPhoneBindingFlashCallRequest(
    val request_id: String,
    val device_id: String
)

/**
 * Same fields as ConfirmPhoneBindingDeviceResponse, so the flash-call data of a retry arrives in
 * the same shape.
 */
data class RetryPhoneBindingFlashCallResponse(
    val success: Boolean,
    val message: String? = null,
    val phone_verification_request_id: String? = null,
    val gateway_phone_number: String? = null,
    val nonce: String? = null,
    val verification_expires_at: String? = null,
    val phone_number: String? = null,
    val status: String? = null
)

/**
 * Carries two ids, binding_request_id and request_id, plus caller_phone and the nonce from the
 * verification reply.
 */
data class ConfirmPhoneBindingFlashCallRequest(
    val binding_request_id: String,
    val request_id: String,
    val phone_number: String,
    val caller_phone: String,
    val device_id: String,
    val nonce: String
)

/**
 * Declares no properties, so nothing from the reply body is mapped into it.
 */
class ConfirmPhoneBindingFlashCallResponse

/**
 * The whole state of a binding request. Here the flash-call nonce and expiry are named
 * flash_call_nonce and flash_call_expires_at, not nonce and verification_expires_at as in the
 * confirm and retry replies. Every can_* flag and source_device_unavailable default to false, so a
 * flag the server leaves out reads as not allowed.
 */
data class PhoneBindingStatusResponse(
    val success: Boolean,
    val message: String? = null,
    val status: String? = null,
    val failure_reason: String? = null,
    val request_id: String? = null,
    val action_type: String? = null,
    val device_id: String? = null,
    val phone_number: String? = null,
    val next_step: String? = null,
    val target_device_description: String? = null,
    val source_binding_id: String? = null,
    val source_device_id: String? = null,
    val source_device_description: String? = null,
    val source_device_approved_at: String? = null,
    val source_device_unavailable: Boolean = false,
    val account_reauthenticated_at: String? = null,
    val phone_verification_request_id: String? = null,
    val gateway_phone_number: String? = null,
    val flash_call_nonce: String? = null,
    val flash_call_expires_at: String? = null,
    val final_signature_payload: String? = null,
    val can_retry_flash_call: Boolean = false,
    val can_refresh_source_device_approval_challenge: Boolean = false,
    val can_use_source_unavailable_flow: Boolean = false,
    val can_refresh_final_challenge: Boolean = false,
    val can_cancel: Boolean = false
)

/**
 * Asks for the last challenge of the request; its payload comes back in
 * PhoneBindingFinalChallengeResponse.signature_payload.
 */
data class PhoneBindingFinalChallengeRequest(
    val request_id: String,
    val device_id: String
)

data class PhoneBindingFinalChallengeResponse(
    val success: Boolean,
    val message: String? = null,
    val signature_payload: String? = null
)

/**
 * ProfileRepository.confirmPhoneBindingFinalDevice fills signature from its signatureBase64
 * argument.
 */
data class ConfirmPhoneBindingFinalDeviceRequest(
    val request_id: String,
    val device_id: String,
    val signature: String
)

data class ConfirmPhoneBindingFinalDeviceResponse(
    val success: Boolean,
    val message: String? = null,
    val phone_number: String? = null,
    val status: String? = null,
    val next_step: String? = null
)

/**
 * Sent with source_device_id rather than device_id, so the challenge is asked for on behalf of the
 * source device.
 */
data class PhoneBindingTransferSourceChallengeRequest(
    val request_id: String,
    val source_device_id: String
)

/**
 * Two payloads come back, one for approving and one for rejecting; already_approved defaults to
 * false. Either decision then goes out as PhoneBindingTransferDecisionRequest.
 */
data class PhoneBindingTransferSourceChallengeResponse(
    val success: Boolean,
    val message: String? = null,
    val already_approved: Boolean = false,
    val signature_payload: String? = null,
    val rejection_signature_payload: String? = null
)

/**
 * Approve and reject send the same body; only the path differs.
 */
data class PhoneBindingTransferDecisionRequest(
    val request_id: String,
    val source_device_id: String,
    val signature: String
)

data class PhoneBindingTransferDecisionResponse(
    val success: Boolean,
    val message: String? = null
)

/**
 * Sent with target_device_id and a password instead of a signature.
 * PhoneBindingStatusResponse.can_use_source_unavailable_flow reports whether this path is open.
 */
data class PhoneBindingTransferSourceUnavailableRequest(
    val request_id: String,
    val target_device_id: String,
    val password: String
)

/**
 * Besides the request's fields, the reply returns a signature_payload.
 */
data class PhoneBindingTransferSourceUnavailableResponse(
    val success: Boolean,
    val message: String? = null,
    val signature_payload: String? = null,
    val request_id: String? = null,
    val action_type: String? = null,
    val phone_number: String? = null,
    val status: String? = null,
    val next_step: String? = null,
    val target_device_description: String? = null,
    val source_device_id: String? = null,
    val source_device_description: String? = null
)

/**
 * Acknowledges a notification for the request, addressed by target_device_id.
 */
data class PhoneBindingActionNotificationAckRequest(
    val request_id: String,
    val target_device_id: String
)

class PhoneBindingActionNotificationAckResponse

/**
 * Cancel sends a free-text reason and no signature.
 */
data class CancelPhoneBindingRequest(
    val request_id: String,
    val device_id: String,
    val reason: String
)

data class CancelPhoneBindingResponse(
    val success: Boolean,
    val message: String? = null
)

/**
 * Removal is keyed by binding_id rather than a request id. It carries a timestamp and a signature
 * built by the caller, along with a reason.
 */
data class RemovePhoneBindingRequest(
    val binding_id: String,
    val device_id: String,
    val timestamp: String,
    val signature: String,
    val reason: String
)

data class RemovePhoneBindingResponse(
    val success: Boolean,
    val message: String? = null
)

/**
 * Same signed shape as RemovePhoneBindingRequest, without a reason.
 */
data class SetPrimaryPhoneBindingRequest(
    val binding_id: String,
    val device_id: String,
    val timestamp: String,
    val signature: String
)

data class SetPrimaryPhoneBindingResponse(
    val success: Boolean,
    val message: String? = null
)

/**
 * These four declare no properties.
 */
class StartPrimaryPhoneChangeRequest
class PrimaryPhoneChangeStatusResponse
class CompletePrimaryPhoneChangeRequest
class CompletePrimaryPhoneChangeResponse
