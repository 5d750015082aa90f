/*
 * Immutable data classes that carry the bodies for password sign-in, phone sign-in, registration,
 * password change and recovery, and biometric sign-in. They hold no logic or shared state; each
 * gets the usual data-class equality and copy. Requests and responses pair up by name. Several
 * responses hand out values whose names come back as required request fields: challenge_token and
 * signature_payload against device_proof_token and device_proof_signature, request_id and nonce
 * against the confirm and login bodies, and password_change_token against ChangePasswordRequest.
 */
package com.solrodor.deepfakeapp.network

/**
 * Sign-in, sign-up, password and biometric bodies. Requests keep the property names their callers
 * build (some camelCase), responses the snake_case keys the callers read. Only success is required
 * in a response; every other field defaults, so a partial reply still parses.
 */
data class LoginRequest(
    val username: String,
    val password: String,
    val deviceId: String,
    val publicKey: String,
    val androidId: String? = null,
    val deviceName: String? = null,
    val simHash: String? = null,
    val deviceIncidentToken: String? = null,
    val restoreToken: String? = null,
    val attestToken: String? = null,
    val attestSignature: String? = null
)

/**
 * message is declared as a non-null String that defaults to "", and existing_device_descriptions
 * as a list that defaults to empty. Readers of those two need no null branch. actions stays
 * nullable, so a missing list and an empty list are separate cases.
 */
data class LoginResponse(
    val success: Boolean,
    val code: String? = null,
    val message: String = "",
    val token: String? = null,
    val user_id: String? = null,
    val email: String? = null,
    val full_name: String? = null,
    val new_device_action_required: Boolean? = null,
    val device_action_token: String? = null,
    val device_action_token_expires_in_seconds: Int? = null,
    val restore_reenrollment: Boolean? = null,
    val unknown_device_phone_incident: Boolean? = null,
    val incident_title: String? = null,
    val incident_phone_number: String? = null,
    val incident_phone_role: String? = null,
    val incident_expected_device_description: String? = null,
    val existing_device_descriptions: List<String> = emptyList(),
    val current_device_model: String? = null,
    val actions: List<DeviceActionOptionDto>? = null,
    val preferred_source_device_id: String? = null,
    val email_verification_resend_token: String? = null,
    val password_change_token: String? = null
)

/**
 * One device action offered after sign-in on a new phone: the action code and its Hebrew label.
 */
data class DeviceActionOptionDto(
    val code: String,
    val label: String
)

/**
 * request_id, device_proof_token and device_proof_signature have no default and must be supplied.
 * android_id and device_model may be left null.
 */
data class LoginPhoneRequest(
    val phone_number: String,
    val device_id: String,
    val public_key: String,
    val android_id: String? = null,
    val device_model: String? = null,
    val request_id: String,
    val device_proof_token: String,
    val device_proof_signature: String
)

/**
 * message is nullable here, unlike LoginResponse.message, and enrollment_completed is a nullable
 * Boolean, so null and false are separate answers.
 */
data class LoginPhoneResponse(
    val success: Boolean,
    val code: String? = null,
    val message: String? = null,
    val token: String? = null,
    val user_id: String? = null,
    val email: String? = null,
    val phone_number: String? = null,
    val profile: ProfileResponse? = null,
    val user_device_identity_id: String? = null,
    val device_key_alias: String? = null,
    val enrollment_completed: Boolean? = null
)

/**
 * Carries the same device and proof fields as LoginPhoneRequest but no request_id. The request_id
 * comes later, in the field of the same name on StartPhoneVerificationResponse.
 */
data class StartLoginPhoneVerificationRequest(
    val phone_number: String,
    val device_id: String,
    val public_key: String,
    val android_id: String? = null,
    val device_model: String? = null,
    val device_proof_token: String,
    val device_proof_signature: String
)

/**
 * request_id and nonce share names with required fields of
 * ConfirmFlashCallPhoneVerificationRequest and LoginPhoneRequest. Callers must check both for null
 * before building those bodies.
 */
data class StartPhoneVerificationResponse(
    val success: Boolean,
    val code: String? = null,
    val message: String? = null,
    val request_id: String? = null,
    val nonce: String? = null,
    val phone_number: String? = null,
    val gateway_phone_number: String? = null,
    val expires_at: String? = null
)

class StartPhoneVerificationRequest

data class StartRegistrationPhoneVerificationRequest(
    val phone_number: String,
    val email: String,
    val device_id: String,
    val public_key: String
)
/**
 * All five fields are required; caller_phone is sent beside phone_number, so both numbers travel
 * in one body.
 */
data class ConfirmFlashCallPhoneVerificationRequest(
    val request_id: String,
    val phone_number: String,
    val caller_phone: String,
    val device_id: String,
    val nonce: String
)

class ConfirmFlashCallPhoneVerificationResponse

/**
 * email and phone_number are both optional, so a body may carry either, both or neither; only
 * public_key must be set.
 */
data class DeviceProofChallengeRequest(
    val email: String? = null,
    val phone_number: String? = null,
    val public_key: String
)

data class DeviceProofChallengeResponse(
    val success: Boolean,
    val challenge_token: String? = null,
    val signature_payload: String? = null,
    val message: String? = null
)

data class BiometricChallengeResponse(
    val success: Boolean,
    val challenge: String? = null,
    val challenge_token: String? = null,
    val message: String? = null
)

/**
 * challenge_token has the same name as the nullable field of BiometricChallengeResponse, but here
 * it is non-null, so a null challenge token has to be handled before this is built.
 */
data class BiometricVerifyRequest(
    val email: String,
    val challenge_token: String,
    val signature: String
)

data class BiometricVerifyResponse(
    val success: Boolean,
    val token: String? = null,
    val user_id: String? = null,
    val email: String? = null,
    val message: String? = null
)

/**
 * The single property is camelCase, so its JSON key differs from the snake_case keys of the other
 * biometric bodies.
 */
data class BiometricEnrollRequest(
    val publicKeyPem: String
)

data class BiometricEnrollResponse(
    val success: Boolean,
    val code: String? = null,
    val message: String? = null
)

/**
 * passwordChangeToken has the same meaning in its name as LoginResponse.password_change_token,
 * written in camelCase. The two keys are not spelled the same.
 */
data class ChangePasswordRequest(
    val passwordChangeToken: String,
    val newPassword: String,
    val deviceId: String
)

data class ChangePasswordResponse(
    val success: Boolean,
    val token: String? = null,
    val code: String? = null,
    val next_step: String? = null,
    val email: String? = null,
    val message: String? = null
)

data class RedeemTemporaryPasswordLoginRequest(
    val token: String,
    val deviceId: String
)

/**
 * temporary_password is nullable even when success is true, so callers must not assume it is
 * present.
 */
data class RedeemTemporaryPasswordLoginResponse(
    val success: Boolean,
    val email: String? = null,
    val temporary_password: String? = null,
    val code: String? = null,
    val message: String? = null
)

/**
 * resendToken is the camelCase counterpart of LoginResponse.email_verification_resend_token.
 */
data class ResendLoginEmailVerificationRequest(
    val resendToken: String
)

data class ResendLoginEmailVerificationResponse(
    val success: Boolean,
    val code: String? = null,
    val message: String? = null
)

data class RegisterPrecheckRequest(
    val email: String,
    val phone_number: String,
    val national_id: String,
    val device_id: String,
    val allow_duplicate_national_id: Boolean
)

/**
 * Unlike most responses here, success itself has a default of false. A constructor call without it
 * yields a failed result rather than a compile error.
 */
data class RegisterPrecheckResponse(
    val success: Boolean = false,
    val code: String? = null,
    val message: String? = null
)

data class RegistrationDeviceTransferRequest(
    val email: String,
    val phone_number: String,
    val device_id: String
)

data class RegistrationDeviceTransferResponse(
    val success: Boolean = false,
    val code: String? = null,
    val message: String? = null,
    val transfer_required: Boolean? = null
)

/**
 * android_id and device_model are required here, though optional in the sign-in bodies. sim_hash
 * is the only optional field, and allow_duplicate_national_id must be given explicitly, as in
 * RegisterPrecheckRequest.
 */
data class RegisterFullRequest(
    val full_name: String,
    val email: String,
    val national_id: String,
    val phone_number: String,
    val device_id: String,
    val public_key: String,
    val android_id: String,
    val device_model: String,
    val sim_hash: String? = null,
    val device_description: String,
    val phone_verification_request_id: String,
    val allow_duplicate_national_id: Boolean
)

/**
 * Like the precheck response, success defaults to false, and every identifier it may return is
 * nullable.
 */
data class RegisterFullResponse(
    val success: Boolean = false,
    val code: String? = null,
    val message: String? = null,
    val user_id: String? = null,
    val identity_id: String? = null,
    val user_device_identity_id: String? = null,
    val device_key_alias: String? = null,
    val trusted_device_token: String? = null
)

class RegisterUserRequest
class RegisterUserResponse
class RegisterDeviceRequest
class RegisterDeviceResponse
class VerifySignatureRequest
class VerifySignatureResponse
class ResumePendingRegistrationRequest
class ResumePendingRegistrationResponse
class ResendEmailVerificationResponse
data class ForgotPasswordRequest(
    val email: String
)

/**
 * Only a flag and a message come back; no token is returned from this body.
 */
data class ForgotPasswordResponse(
    val success: Boolean,
    val message: String? = null
)
class RestoreDetectedRequest
class RestoreDetectedResponse
class RestoreOpenedRequest
class RestoreOpenedResponse
class RestoreMarkerRequest
class RestoreMarkerResponse
