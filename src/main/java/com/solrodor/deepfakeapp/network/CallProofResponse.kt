/*
 * Holds one call-proof result as an immutable value: a required status plus optional reason,
 * session, verification, display colour, trust-anchor, per-side, cryptographic binding, policy and
 * risk fields. It has no logic beyond what a Kotlin data class generates (equality, copy,
 * toString), so code that reads it interprets the values.
 */
package com.solrodor.deepfakeapp.network

/**
 * Every property except status defaults to null, so an instance can be built from status alone.
 * Each Boolean therefore has three states (true, false, null), and risk_score may be absent rather
 * than zero.
 */
data class CallProofResponse(
    val status: String,
    val reason: String? = null,

    val session_id: String? = null,
    val authentication_state: String? = null,

    val challenge_verified: Boolean? = null,
    val caller_verified: Boolean? = null,
    val receiver_verified: Boolean? = null,
    val final_decision: Boolean? = null,

    val display_color: String? = null,
    val suspicious_side: String? = null,

    val trusted_contact_id: String? = null,
    val trusted_contact_is_security_anchor: Boolean? = null,
    val trust_anchor_eligible: Boolean? = null,
    val trust_anchor_mode: String? = null,
    val trust_anchor_phone_number: String? = null,
    val trust_anchor_contact_name: String? = null,

    val green_eligible: Boolean? = null,
    val partial_verification: Boolean? = null,
    val untrusted_orange: Boolean? = null,
    val caller_side_status: String? = null,
    val receiver_side_status: String? = null,
    val caller_side_green_eligible: Boolean? = null,
    val receiver_side_green_eligible: Boolean? = null,
    val caller_side_trust_anchor_contact_name: String? = null,
    val receiver_side_trust_anchor_contact_name: String? = null,

    val cryptographic_session_status: String? = null,
    val cryptographic_authentication_state: String? = null,
    val cryptographically_fully_verified: Boolean? = null,
    val cryptographically_partially_verified: Boolean? = null,
    val caller_binding_status: String? = null,
    val receiver_binding_status: String? = null,

    val verification_policy: VerificationRuntimePolicyDto? = null,

    val risk_score: Int? = null,
    val risk_classification: String? = null,
    val classification: String? = null,
    val threat_level: String? = null
)
