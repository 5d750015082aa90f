/*
 * Runs a Play Integrity attestation for the caller's session alongside the proof submission and
 * only reports its outcome as a client event. The attestation has a 5000 ms time limit. A timeout
 * produces a DEGRADED timeout event, and otherwise a completed or degraded event is built from the
 * decision. Nothing here feeds back into the proof, the overlay or the session result.
 */
package com.solrodor.deepfakeapp

import android.content.Context
import android.util.Log

import kotlinx.coroutines.withTimeoutOrNull

// Shadow mode: the attestation result is only reported and never blocks the proof.
internal suspend fun shadowAttestationTask(
    context: Context,
    sessionId: String,
    callerDeviceId: String,
    callTraceId: String,
    callLegId: String,
    source: String,
) {
    val startedAtMs = System.currentTimeMillis()
    // When the limit passes, withTimeoutOrNull cancels the attestation and yields null.
    // performPlayIntegrityAttestation never returns null itself, so null here means a timeout and
    // nothing else.
    val decision = withTimeoutOrNull(5000L) {
        OutgoingVerificationManager.performPlayIntegrityAttestation(
            context = context,
            sessionId = sessionId,
            callerDeviceId = callerDeviceId,
        )
    }
    if (decision == null) {
        Log.e(
            "CALL_REDIRECTION_ATTESTATION",
            "Shadow attestation timed out after 5000ms session=$sessionId; proof continues"
        )
        OutgoingVerificationManager.reportClientEvent(
            context = context,
            deviceId = callerDeviceId,
            eventType = "CALLER_ATTESTATION_SHADOW_TIMEOUT",
            sessionId = sessionId,
            callTraceId = callTraceId,
            callLegId = callLegId,
            callState = "DIALING",
            status = "DEGRADED",
            reason = "CLIENT_TIMEOUT",
            elapsedMs = System.currentTimeMillis() - startedAtMs,
            metadata = mapOf(
                "source" to source,
                "timeout_ms" to 5000L,
                "proof_blocked" to false
            )
        )
        return
    }
    // The reason falls back to ATTESTATION_VERIFIED only when decision.reason is null, which is
    // always the case for ok() results, while degraded() always sets a reason. proof_blocked and
    // enforcement_enabled are always reported as false.
    OutgoingVerificationManager.reportClientEvent(
        context = context,
        deviceId = callerDeviceId,
        eventType = if (decision.verified) "CALLER_ATTESTATION_SHADOW_COMPLETED" else "CALLER_ATTESTATION_SHADOW_DEGRADED",
        sessionId = sessionId,
        callTraceId = callTraceId,
        callLegId = callLegId,
        callState = "DIALING",
        status = decision.status,
        reason = decision.reason ?: "ATTESTATION_VERIFIED",
        elapsedMs = System.currentTimeMillis() - startedAtMs,
        metadata = mapOf(
            "source" to source,
            "verified" to decision.verified,
            "classification" to decision.classification,
            "risk_score" to decision.riskScore,
            "proof_blocked" to false,
            "enforcement_enabled" to false
        )
    )
}
