package com.solrodor.deepfakeapp

import android.content.Context
import android.util.Log
import java.util.Locale

object OutgoingVerificationManager {
    
    private const val SOURCE_CELLULAR = "CELLULAR"

    /**
     * Result of an attestation check. A decision can be unverified without blocking the call.
     */
    private data class AttestationDecision(
        val verified: Boolean,
        val shouldBlock: Boolean,
        val status: String,
        val reason: String?,
        val riskScore: Int,
        val classification: String
    ) {
        companion object {
            /**
             * Verified, non-blocking, with a null reason. By default it carries risk 0 and LOW.
             */
            fun ok(
                riskScore: Int = 0,
                classification: String = "LOW",
                status: String = "VERIFIED"
            ): AttestationDecision = AttestationDecision(
                verified = true,
                shouldBlock = false,
                status = status,
                reason = null,
                riskScore = riskScore,
                classification = classification
            )

            /**
             * Marks the result unverified but never blocking. By default it carries risk 40 and
             * MEDIUM.
             */
            fun degraded(
                reason: String,
                riskScore: Int = 40,
                classification: String = "MEDIUM",
                status: String = "DEGRADED"
            ): AttestationDecision = AttestationDecision(
                verified = false,
                shouldBlock = false,
                status = status,
                reason = reason,
                riskScore = riskScore,
                classification = classification
            )
        }
    }

    private data class ProofSubmissionResult(
        val fullyVerified: Boolean,
        val partiallyVerified: Boolean,
        val nonVerifiable: Boolean,
        val waitingForReceiverProof: Boolean,
        val reenrollmentRequired: Boolean,
        val state: String,
        val status: String?,
        val reason: String?
    ) {
        companion object {
            /**
             * Leaves the status null and sets only waitingForReceiverProof. All other verification
             * flags stay false.
             */
            fun awaitFinalDecision(state: String, reason: String? = null): ProofSubmissionResult =
                ProofSubmissionResult(
                    fullyVerified = false,
                    partiallyVerified = false,
                    nonVerifiable = false,
                    waitingForReceiverProof = true,
                    reenrollmentRequired = false,
                    state = state,
                    status = null,
                    reason = reason
                )

            fun rejected(state: String, reason: String? = null): ProofSubmissionResult =
                ProofSubmissionResult(
                    fullyVerified = false,
                    partiallyVerified = false,
                    nonVerifiable = false,
                    waitingForReceiverProof = false,
                    reenrollmentRequired = state.uppercase(Locale.US) == "DEVICE_REENROLLMENT_REQUIRED" || state.uppercase(Locale.US) == "RE_ENROLLMENT_REQUIRED",
                    state = state,
                    status = null,
                    reason = reason
                )
        }
    }

    /**
     * Possible outcomes of waiting for a session's verification.
     */
    private enum class SessionVerificationWaitResult {
        VERIFIED,
        PARTIALLY_VERIFIED,
        NON_VERIFIABLE,
        CRYPTOGRAPHIC_FAILURE,
        REENROLLMENT_REQUIRED
    }

    // Any source that does not name a known messenger is treated as a cellular call.
    private fun communicationChannelFromSource(source: String): String = when {
        // The first match wins and matching is by substring, so "WHATSAPP_BUSINESS" maps to
        // WHATSAPP. Locale.US keeps uppercasing independent of the device locale.
        source.trim().uppercase(Locale.US).contains("WHATSAPP") -> "WHATSAPP"
        source.trim().uppercase(Locale.US).contains("TELEGRAM") -> "TELEGRAM"
        source.trim().uppercase(Locale.US).contains("SIGNAL") -> "SIGNAL"
        // Checked last, so a source naming both, such as "TELEGRAM MESSENGER", resolves to
        // TELEGRAM.
        source.trim().uppercase(Locale.US).contains("MESSENGER") -> "MESSENGER"
        else -> SOURCE_CELLULAR
    }

    /**
     * Cellular sessions come from VeriFroHeartbeatManager. Every other channel is queried per
     * normalized channel name.
     */
    private fun activeSessionIdsForSource(source: String): Set<String> {
        val normalizedSource = communicationChannelFromSource(source)
        return if (normalizedSource == SOURCE_CELLULAR) {
            VeriFroHeartbeatManager.activeSessionIds()
        } else {
            OttVerificationHeartbeatManager.activeSessionIds(normalizedSource)
        }
    }

    private fun activeHeartbeatCountForSource(source: String): Int {
        val normalizedSource = communicationChannelFromSource(source)
        return if (normalizedSource == SOURCE_CELLULAR) {
            VeriFroHeartbeatManager.activeHeartbeatCount()
        } else {
            OttVerificationHeartbeatManager.activeHeartbeatCount(normalizedSource)
        }
    }

    private fun startHeartbeatForSource(
        context: Context,
        sessionId: String,
        callerDeviceId: String,
        source: String,
        onPermanentFailure: ((String) -> Unit)? = null,
        callTraceId: String? = null,
        callLegId: String? = null
    ) {
        val normalizedSource = communicationChannelFromSource(source)
        if (normalizedSource == SOURCE_CELLULAR) {
            VeriFroHeartbeatManager.startOrKeepHeartbeat(
                context = context,
                sessionId = sessionId,
                callerDeviceId = callerDeviceId,
                communicationChannel = source,
                onPermanentFailure = onPermanentFailure,
                callTraceId = callTraceId,
                callLegId = callLegId
            )
        } else {
            // OTT calls receive the normalized channel as channelType and the raw source as
            // communicationChannel. The cellular call only receives the raw source.
            OttVerificationHeartbeatManager.startOrKeepHeartbeat(
                context = context,
                sessionId = sessionId,
                callerDeviceId = callerDeviceId,
                channelType = normalizedSource,
                communicationChannel = source,
                onPermanentFailure = onPermanentFailure,
                callTraceId = callTraceId,
                callLegId = callLegId
            )
        }
    }

    private fun reportLifecycleStateForSource(
        context: Context,
        sessionId: String,
        callerDeviceId: String,
        lifecycleState: String,
        source: String,
        callTraceId: String? = null,
        callLegId: String? = null,
        relatedSessionIds: List<String>? = null,
        metadata: Map<String, Any?>? = null
    ) {
        val normalizedSource = communicationChannelFromSource(source)
        if (normalizedSource == SOURCE_CELLULAR) {
            VeriFroHeartbeatManager.reportLifecycleState(
                context = context,
                sessionId = sessionId,
                callerDeviceId = callerDeviceId,
                lifecycleState = lifecycleState,
                communicationChannel = source,
                callTraceId = callTraceId,
                callLegId = callLegId,
                relatedSessionIds = relatedSessionIds,
                metadata = metadata
            )
        } else {
            OttVerificationHeartbeatManager.reportLifecycleState(
                context = context,
                sessionId = sessionId,
                callerDeviceId = callerDeviceId,
                channelType = normalizedSource,
                lifecycleState = lifecycleState,
                communicationChannel = source,
                callTraceId = callTraceId,
                callLegId = callLegId,
                relatedSessionIds = relatedSessionIds,
                metadata = metadata
            )
        }
    }

    /**
     * Only WhatsApp sources are bound. Every other channel returns at once.
     */
    private fun attachWhatsAppSessionToRuntimeIfCorrelated(
        source: String,
        sessionId: String,
        callTraceId: String?,
        callLegId: String?
    ) {
        if (communicationChannelFromSource(source) != "WHATSAPP") return
        val traceId = callTraceId?.trim().orEmpty()
        val legId = callLegId?.trim().orEmpty()
        // Both ids are required after trimming. Without them, no runtime can be identified, so
        // nothing is bound.
        if (traceId.isBlank() || legId.isBlank()) return

        // Bind only when exactly one outgoing runtime matches both trace and leg ids.
        val matchingRuntimes = WhatsAppCallRuntimeRegistry.activeRuntimes().filter { runtime ->
            runtime.key.direction == WhatsAppCallRuntimeRegistry.Direction.OUTGOING &&
                runtime.callTraceId == traceId &&
                runtime.callLegId == legId
        }
        // Zero or several matches both skip binding, so a session is never attached to an
        // ambiguous runtime.
        if (matchingRuntimes.size != 1) {
            Log.e("VERIFRO_OTT", "OTT_RUNTIME_SESSION_BIND_SKIPPED session=$sessionId trace=$traceId leg=$legId matches=${matchingRuntimes.size}")
            return
        }

        // The returned runtime may be null, so the log line uses a safe call for the phone.
        val runtime = WhatsAppCallRuntimeRegistry.attachSession(matchingRuntimes.single().key, sessionId)
        Log.e("VERIFRO_OTT", "OTT_RUNTIME_SESSION_BOUND session=$sessionId trace=$traceId leg=$legId phone=${runtime?.key?.participantPhone}")
    }

    // Keeps digits only and converts "972..." and bare "5XXXXXXXX" numbers to the local "0..." form.
    private fun normalizePhone(phone: String): String {
        val digits = phone.filter { it.isDigit() }
        return when {
            // Order matters: the "972" test runs first and needs at least 11 digits, so
            // "+972-50-123-4567" gives digits "972501234567" and becomes "0501234567", while a
            // shorter "972..." string falls through unchanged.
            digits.startsWith("972") && digits.length >= 11 -> "0${digits.removePrefix("972")}"
            digits.startsWith("0") -> digits
            // Only a bare 9-digit number gets the "0" prefix, e.g. "501234567" becomes
            // "0501234567". Any other shape, including empty input, returns its digits as they
            // are.
            digits.startsWith("5") && digits.length == 9 -> "0$digits"
            else -> digits
        }
    }
}
