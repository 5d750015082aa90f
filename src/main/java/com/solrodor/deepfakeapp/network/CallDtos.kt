/*
 * Data classes for call verification. Outgoing and incoming call events produce a
 * CallEventResponse with an optional session. Proofs, heartbeats and lifecycle events then report
 * on that session, and client events carry telemetry about the whole flow. Request metadata maps
 * are typed Map<String, Any?>, so each value's JSON form is left to the serializer in use.
 * Lifecycle replies return a CallLifecyclePolicyDto of three optional switches.
 */
package com.solrodor.deepfakeapp.network

/**
 * Call-verification bodies: call events, proofs, heartbeats, lifecycle and client telemetry.
 * Snake_case names match the JSON keys; response fields are nullable, so an absent key reads as
 * null ("not reported"), not as false.
 */
data class CallEventOutgoingRequest(
    val device_id: String,
    val caller_phone: String,
    val receiver_phone: String,
    val public_key: String,
    val android_id: String? = null,
    val device_model: String? = null,
    val sim_hash: String? = null,
    val timestamp: String,
    val metadata: Map<String, Any?> = emptyMap()
)

/**
 * Differs from the outgoing body by an optional user_id and by receiver_public_key in place of
 * public_key. caller_phone and receiver_phone keep the same names in both directions.
 */
data class CallEventIncomingRequest(
    val user_id: String? = null,
    val device_id: String,
    val caller_phone: String,
    val receiver_phone: String,
    val receiver_public_key: String,
    val android_id: String? = null,
    val device_model: String? = null,
    val sim_hash: String? = null,
    val timestamp: String,
    val metadata: Map<String, Any?> = emptyMap()
)

data class CallEventResponse(
    val status: String? = null,
    val reason: String? = null,
    val session: CallEventSessionDto? = null,
    val reenrollment_notification_due: Boolean? = null,
    val reenrollment_request_id: String? = null,
    val reenrollment_email_sent: Boolean? = null,
    val reenrollment_email_recently_sent: Boolean? = null
)

/**
 * id is the only required field. The three trust-anchor name fields are independent and nullable,
 * so a reader must choose which one to show.
 */
data class CallEventSessionDto(
    val id: String,
    val challenge: String? = null,
    val challenge_nonce: String? = null,
    val trust_anchor_contact_name: String? = null,
    val receiver_side_trust_anchor_contact_name: String? = null,
    val receiver_trust_anchor_contact_name: String? = null
)

/**
 * client_sent_at_ms is a String, so the caller must format the millisecond count before sending.
 * android_integrity defaults to an empty map.
 */
data class CallProofRequest(
    val caller_id: String,
    val signature: String,
    val android_integrity: Map<String, Any?> = emptyMap(),
    val client_sent_at_ms: String
)

data class ReceiverCallProofRequest(
    val receiver_device_id: String,
    val signature: String,
    val client_sent_at_ms: String
)

/**
 * The policy CallProofResponse may carry; no caller reads its fields.
 */
class VerificationRuntimePolicyDto

/**
 * display_color, final_decision, reason and suspicious_side appear both here and inside the nested
 * CallSessionStatusDto, so the same value may arrive in either place or both.
 */
data class CallSessionStatusResponse(
    val session: CallSessionStatusDto? = null,
    val verification_status: String? = null,
    val display_color: String? = null,
    val final_decision: Boolean? = null,
    val reason: String? = null,
    val suspicious_side: String? = null
)

data class CallSessionStatusDto(
    val session_status: String? = null,
    val authentication_state: String? = null,
    val display_color: String? = null,
    val final_decision: Boolean? = null,
    val caller_verified: Boolean? = null,
    val receiver_verified: Boolean? = null,
    val directional_reason: String? = null,
    val suspicious_side: String? = null
)

/**
 * counter is a Long and, like signature and device_state_hash, has no default, so every heartbeat
 * must supply all of them.
 */
data class CallHeartbeatRequest(
    val caller_device_id: String,
    val counter: Long,
    val timestamp: String,
    val signature: String,
    val device_state_hash: String,
    val metadata: Map<String, Any?> = emptyMap()
)

data class CallHeartbeatResponse(
    val authentication_state: String? = null,
    val status: String? = null,
    val reason: String? = null,
    val heartbeat_accepted: Boolean? = null
)

/**
 * related_session_ids and metadata are nullable with a null default, unlike the call-event bodies,
 * whose metadata defaults to an empty map.
 */
data class CallLifecycleEventRequest(
    val device_id: String,
    val lifecycle_state: String,
    val timestamp: String,
    val call_trace_id: String? = null,
    val call_leg_id: String? = null,
    val related_session_ids: List<String>? = null,
    val metadata: Map<String, Any?>? = null
)

data class CallLifecycleEventResponse(
    val lifecycle_policy: CallLifecyclePolicyDto? = null
)

/**
 * Each switch is a nullable Boolean, so null (not reported) is a third case beside true and false.
 */
data class CallLifecyclePolicyDto(
    val keep_heartbeat: Boolean? = null,
    val stop_this_session_only: Boolean? = null,
    val stop_other_sessions: Boolean? = null
)

/**
 * Only event_type, event_id, timestamp and side are required; every other field is nullable with a
 * null default. An event can therefore report just the few fields that apply to it.
 */
data class CallClientEventRequest(
    val event_type: String,
    val device_id: String? = null,
    val session_id: String? = null,
    val event_id: String,
    val timestamp: String,
    val call_trace_id: String? = null,
    val call_leg_id: String? = null,
    val side: String,
    val lifecycle_state: String? = null,
    val displayed_color: String? = null,
    val status: String? = null,
    val reason: String? = null,
    val attempt: Int? = null,
    val elapsed_ms: Long? = null,
    val http_status: Int? = null,
    val error_code: String? = null,
    val error_message: String? = null,
    val metadata: Map<String, Any?>? = null
)

class CallClientEventResponse
class CallInitRequest
class CallInitResponse

data class UnknownDeviceActionContextRequest(
    val caller_device_id: String,
    val updated_public_key: String? = null
)

/**
 * success is the only non-null field; notification_due and email_sent are nullable, so their
 * absence is not the same as false.
 */
data class UnknownDeviceActionContextResponse(
    val success: Boolean,
    val notification_due: Boolean? = null,
    val incident_id: String? = null,
    val phone_number: String? = null,
    val notification_email: String? = null,
    val email_sent: Boolean? = null
)

class BiometricUnknownDeviceActionRequest
class BiometricUnknownDeviceActionResponse
