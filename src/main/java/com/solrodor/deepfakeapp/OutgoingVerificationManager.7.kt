package com.solrodor.deepfakeapp

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.UnknownDeviceActionContextRequest
import com.solrodor.deepfakeapp.security.CryptoManager
import java.util.Locale
import kotlinx.coroutines.delay

object OutgoingVerificationManager {

    private fun showCallerStatusOverlay(
        context: Context,
        status: String,
        receiverPhone: String,
        message: String?,
        attemptId: Long? = null,
        source: String,
        sessionId: String?,
        callTraceId: String?,
        callLegId: String?,
        actionLabel: String? = null,
        actionUri: String? = null
    ) {
        // Locale.US keeps uppercasing stable on devices with locale-specific case rules.
        val normalizedStatus = status.uppercase(Locale.US)
        // This check runs before the per-attempt dedupe, so a non-cellular source never records or
        // shows anything here.
        if (communicationChannelFromSource(source) != "CELLULAR") {
            Log.e(
                "VERIFRO_OTT",
                "OTT caller overlay suppressed; receiver owns verification UI status=$normalizedStatus " +
                    "receiverPhone=$receiverPhone source=$source session=$sessionId"
            )
            return
        }
        // Dedupe applies only when an attempt id is given. Callers that pass null, like the
        // heartbeat warning, skip it.
        if (attemptId != null &&
            !OutgoingVerificationAttemptState.shouldShowOverlay(
                attemptId = attemptId,
                receiverPhone = receiverPhone,
                status = normalizedStatus,
                source = source
            )
        ) {
            return
        }

        // Without an explicit message, fall back to the default text for the status.
        val voiceMessage = message?.takeIf { it.isNotBlank() } ?: when (normalizedStatus) {
            "CALLER_DEVICE_MISMATCH", "RECEIVER_DEVICE_MISMATCH", "DEVICE_MISMATCH",
            "IMPOSTOR_SUSPECTED", "RECEIVER_SIGNATURE_REJECTED", "IMPOSTOR",
            "NOT_VERIFIED", "SIGNATURE_REJECTED" -> buildCallerDeviceMismatchMessage(context, receiverPhone)
            "CONTACT_NOT_VERIFIABLE", "CALLER_NOT_VERIFIABLE", "DEGRADED" ->
                buildCallerNotVerifiableMessage(context, receiverPhone)
            "CRITICAL", "SESSION_HIJACKED" -> buildCallerHijackMessage(context, receiverPhone)
            "VERIFIED", "TRUSTED" -> buildCallerVerifiedMessage(context, receiverPhone)
            "PARTIALLY_VERIFIED", "ACTIVE_PARTIALLY_VERIFIED" ->
                buildCallerPartiallyVerifiedMessage(context, receiverPhone)
            else -> null
        }
        Log.e(
            "CALL_REDIRECTION",
            "Caller overlay requested status=$normalizedStatus receiverPhone=$receiverPhone session=$sessionId attemptId=$attemptId source=$source trace=$callTraceId leg=$callLegId message=$voiceMessage"
        )

        val intent = Intent(context, CallOverlayService::class.java).apply {
            action = "com.solrodor.deepfakeapp.action.SHOW_DIRECT_STATUS"
            putExtra("status", normalizedStatus)
            putExtra("phone_number", receiverPhone)
            putExtra("call_direction", "outgoing")
            putExtra("verification_source", source)
            putExtra("communication_channel", communicationChannelFromSource(source))
            putExtra("message", voiceMessage)
            // The same text goes under both keys. It is null when there is no message and the
            // status is unknown.
            putExtra("voice_message", voiceMessage)
            putExtra("call_trace_id", callTraceId)
            putExtra("call_leg_id", callLegId)
            putExtra("session_id", sessionId)
            putExtra("action_label", actionLabel)
            putExtra("action_uri", actionUri)
            putExtra(
                "call_lifecycle_state",
                if (setOf("TRUSTED", "VERIFIED").contains(normalizedStatus)) "ACTIVE" else null
            )
            // The current session is left out of the related list. A null sessionId excludes
            // nothing.
            val relatedSessions = activeSessionIdsForSource(source).filter { it != sessionId }
            putStringArrayListExtra("related_session_ids", ArrayList(relatedSessions))
            if (attemptId != null) {
                putExtra("attempt_id", attemptId)
            }
        }

        try {
            // From Android O, a service started from the background must use
            // startForegroundService. Start failures are logged and not rethrown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        } catch (error: Exception) {
            Log.e(
                "CALL_REDIRECTION",
                "Failed to start caller overlay status=$normalizedStatus receiverPhone=$receiverPhone",
                error
            )
        }
    }

    internal fun showCallerHeartbeatFailureWarning(
        context: Context,
        receiverPhone: String,
        sessionId: String? = null,
        callTraceId: String? = null,
        callLegId: String? = null,
        failureReason: String?
    ) {
        Log.e(
            "CALL_REDIRECTION_HEARTBEAT",
            "Caller heartbeat failure detected; showing red warning receiverPhone=$receiverPhone session=$sessionId"
        )
        // A fixed hijack status with a null attempt id means this warning bypasses per-attempt
        // dedupe.
        showCallerStatusOverlay(
            context = context,
            status = "SESSION_HIJACKED",
            receiverPhone = receiverPhone,
            message = "רציפות האימות הופסקה. קיים חשד להתערבות בשיחה עם ${resolveContactDisplayName(context, receiverPhone)}.",
            attemptId = null,
            source = "outgoing_heartbeat_failure:$failureReason",
            sessionId = sessionId,
            callTraceId = callTraceId,
            callLegId = callLegId
        )
    }

    private fun isNonVerifiableDecision(status: String, authenticationState: String, reason: String): Boolean {
        // Markers match as substrings anywhere in the joined, uppercased text, so they also hit
        // inside longer tokens, such as NOT_VERIFIED inside a longer reason. Blank inputs match
        // nothing.
        val combined = "$status $authenticationState $reason".uppercase(Locale.US)
        val nonVerifiableMarkers = listOf(
            "PROOF_TIMEOUT",
            "PROOF_NOT_RECEIVED",
            "CHALLENGE_EXPIRED",
            "NOT_VERIFIABLE",
            "NOT_VERIFIED",
            "NO_NETWORK",
            "NETWORK_ERROR",
            "NO_ACTIVE_APP",
            "REGISTERED_NOT_TRUSTED",
            "APP_NOT_ACTIVE",
            "DEVICE_OFFLINE"
        )
        return nonVerifiableMarkers.any { combined.contains(it) }
    }

    private fun isCryptographicFailureDecision(status: String, authenticationState: String, reason: String): Boolean {
        // Several markers are substrings of others, so DEVICE_MISMATCH already covers the
        // PHONE_BINDING and HEARTBEAT variants.
        val combined = "$status $authenticationState $reason".uppercase(Locale.US)
        val cryptographicMarkers = listOf(
            "SIGNATURE_REJECTED",
            "INVALID_SIGNATURE",
            "SIGNATURE_MISMATCH",
            "DEVICE_MISMATCH",
            "PUBLIC_KEY_MISMATCH",
            "PHONE_BINDING_DEVICE_MISMATCH",
            "PROOF_REPLAY_DETECTED",
            "HEARTBEAT_REPLAY_DETECTED",
            "HEARTBEAT_DEVICE_MISMATCH",
            "HEARTBEAT_SIGNATURE_REJECTED",
            "SESSION_HIJACKED",
            "IMPOSTOR"
        )
        return cryptographicMarkers.any { combined.contains(it) }
    }

    private suspend fun maybePostUnknownDeviceActionNotification(context: Context, callerDeviceId: String) {
        try {
            // The key pair must exist before its public key is read into the request.
            CryptoManager.generateKeyPairIfNeeded()
            val api = ApiClient.getApiService(context)
            val body = UnknownDeviceActionContextRequest(
                caller_device_id = callerDeviceId,
                updated_public_key = CryptoManager.getPublicKey()
            )
            val delaysMs = listOf(0L, 400L, 900L)
            for ((index, delayMs) in delaysMs.withIndex()) {
                if (delayMs > 0L) delay(delayMs)
                val response = api.getUnknownDeviceActionContext(body)
                if (response.isSuccessful) {
                    // A successful response with no body ends the method without retrying.
                    val actionContext = response.body() ?: return
                    if (actionContext.success && actionContext.notification_due == true) {
                        RestoreReenrollmentManager.postUnknownDeviceIncidentNotification(context, actionContext)
                    }
                    return
                }
                // Only a 404 is retried, and only until the third attempt. Any other failing code,
                // or a 404 on the last attempt, logs and stops. The delays 0, 400 and 900 ms give
                // three tries across about 1.3 s.
                if (response.code() != 404 || index == delaysMs.lastIndex) {
                    Log.w(
                        "UNKNOWN_DEVICE_INCIDENT",
                        "Action context unavailable http=${response.code()} attempt=${index + 1}"
                    )
                    return
                }
            }
        } catch (exception: Exception) {
            Log.w("UNKNOWN_DEVICE_INCIDENT", "Unable to prepare local device action notification", exception)
        }
    }

    /**
     * For example, ("s1", "c", "n") gives "s1:c:n". The fields are joined as-is, with no trimming.
     */
    private fun canonicalChallengePayload(sessionId: String, challenge: String, nonce: String): String {
        return "$sessionId:$challenge:$nonce"
    }

    private fun canonicalOutgoingCallEventSignaturePayload(
        callerDeviceId: String,
        receiverPhone: String,
        callTraceId: String,
        callLegId: String,
        signedAt: String
    ): String {
        // The signed bytes are the version tag and five trimmed fields, joined by newlines in this
        // fixed order. Changing the order, the trimming, the separator or the phone normalization
        // changes what is signed.
        return listOf(
            "OUTGOING_CALL_EVENT_V1",
            callerDeviceId.trim(),
            normalizePhoneForOutgoingEventSignature(receiverPhone),
            callTraceId.trim(),
            callLegId.trim(),
            signedAt.trim()
        ).joinToString("\n")
    }

    /**
     * "050-123 4567" becomes "+972501234567", as does "972501234567". "+972 50 123" becomes
     * "+97250123". Other digit strings come back without a plus, and blank input gives "".
     */
    private fun normalizePhoneForOutgoingEventSignature(phone: String): String {
        val trimmed = phone.trim()
        if (trimmed.startsWith("+")) {
            return "+${trimmed.filter { it.isDigit() }}"
        }

        // Local numbers are converted to the +972 international form.
        val digits = trimmed.filter { it.isDigit() }
        return when {
            digits.startsWith("0") -> "+972${digits.substring(1)}"
            digits.startsWith("972") -> "+$digits"
            else -> digits
        }
    }

}
