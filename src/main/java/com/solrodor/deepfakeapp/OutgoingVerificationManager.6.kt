package com.solrodor.deepfakeapp

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import android.util.Log
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.AttestationChallengeRequest
import com.solrodor.deepfakeapp.network.AttestationVerifyRequest
import com.solrodor.deepfakeapp.security.PlayIntegrityManager
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object OutgoingVerificationManager {
    /**
     * SupervisorJob keeps one failed report or shadow task from cancelling the others. This scope
     * is never cancelled here, so launched work outlives any caller.
     */
    private val sharedScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun launchShadowAttestation(
        context: Context,
        sessionId: String,
        callerDeviceId: String,
        source: String,
        callTraceId: String,
        callLegId: String,
    ) {
        // The start event is queued before the task launches. timeout_ms is only reported here;
        // nothing in this method applies it.
        reportClientEvent(
            context = context,
            deviceId = callerDeviceId,
            eventType = "CALLER_ATTESTATION_SHADOW_STARTED",
            sessionId = sessionId,
            callTraceId = callTraceId,
            callLegId = callLegId,
            callState = "DIALING",
            status = "STARTED",
            reason = "NON_BLOCKING_SHADOW",
            metadata = mapOf(
                "source" to source,
                "timeout_ms" to 5000L,
                "proof_blocked" to false
            )
        )
        // Fire-and-forget: returns at once, so dialing is never blocked on the result.
        sharedScope.launch {
            shadowAttestationTask(
                context,
                sessionId,
                callerDeviceId,
                source,
                callTraceId,
                callLegId
            )
        }
    }

    suspend fun performPlayIntegrityAttestation(
        context: Context,
        sessionId: String,
        callerDeviceId: String,
    ): AttestationDecision {
        return try {
            val api = ApiClient.getApiService(context)

            val challengeResponse = api.createAttestationChallenge(
                AttestationChallengeRequest(
                    caller_device_id = callerDeviceId,
                    session_id = sessionId,
                )
            )

            // Non-2xx responses yield a degraded decision rather than an exception.
            if (!challengeResponse.isSuccessful) {
                Log.e(
                    "CALL_REDIRECTION_ATTESTATION",
                    "Challenge request failed: ${challengeResponse.code()} ${safeError(challengeResponse.errorBody()?.string())}"
                )
                return AttestationDecision.degraded("CHALLENGE_REQUEST_FAILED")
            }

            val challenge = challengeResponse.body()
            val nonce = challenge?.nonce.orEmpty()

            // A missing or blank nonce stops the flow before any integrity token is requested.
            if (nonce.isBlank()) {
                Log.e("CALL_REDIRECTION_ATTESTATION", "Challenge response missing nonce")
                return AttestationDecision.degraded("MISSING_NONCE")
            }

            val token = PlayIntegrityManager.requestIntegrityToken(
                context = context,
                nonce = nonce,
            )

            val verifyResponse = api.verifyAttestation(
                AttestationVerifyRequest(
                    caller_device_id = callerDeviceId,
                    session_id = sessionId,
                    nonce = nonce,
                    integrity_token = token,
                    package_name = context.packageName,
                )
            )

            if (!verifyResponse.isSuccessful) {
                Log.e(
                    "CALL_REDIRECTION_ATTESTATION",
                    "Verify request failed: ${verifyResponse.code()} ${safeError(verifyResponse.errorBody()?.string())}"
                )
                return AttestationDecision.degraded("VERIFY_REQUEST_FAILED")
            }

            val body = verifyResponse.body()

            // Classification falls back to reason, then empty. Only the verified branch turns
            // blank into "LOW"; the degraded branch passes blank through.
            val classification = body?.classification ?: body?.reason ?: ""
            val normalizedClassification = classification.uppercase(Locale.US)
            val riskScore = body?.risk_score ?: 0

            // The status string is matched case-insensitively; either it or the legacy boolean
            // alone is enough to count as verified.
            val verifiedByStatus = body?.status?.uppercase(Locale.US) == "VERIFIED"
            val verifiedByLegacyFlag = body?.attestation_verified == true

            if (verifiedByLegacyFlag || verifiedByStatus) {
                AttestationDecision.ok(
                    riskScore = riskScore,
                    riskLevel = normalizedClassification.ifBlank { "LOW" },
                    status = body?.status ?: "VERIFIED",
                )
            } else {
                AttestationDecision.degraded(
                    reason = body?.reason ?: "ATTESTATION_NOT_VERIFIED",
                    riskScore = riskScore,
                    riskLevel = normalizedClassification,
                    status = body?.status ?: "DEGRADED",
                )
            }
        }catch (e: CancellationException) {
            // Rethrow cancellation so the broad catch below doesn't turn a cancelled coroutine
            // into a degraded result.
            throw e
        } catch (e: Exception) {
            Log.e("CALL_REDIRECTION_ATTESTATION", "Play Integrity attestation failed", e)
            AttestationDecision.degraded("ATTESTATION_EXCEPTION")
        }
    }

    private fun reportClientEvent(
        context: Context,
        deviceId: String,
        eventType: String,
        sessionId: String,
        callTraceId: String,
        callLegId: String,
        callState: String,
        displayedColor: String? = null,
        status: String? = null,
        reason: String? = null,
        attempt: Int? = null,
        elapsedMs: Long? = null,
        httpStatus: Int? = null,
        errorCode: String? = null,
        errorMessage: String? = null,
        metadata: Map<String, Any?>? = null,
    ) {
        // Keeps only the application context, so the background task doesn't hold the caller's
        // context.
        val context = context.applicationContext
        // The ID is made once per report, before launch, so the task carries a single ID for this
        // event.
        val clientEventId = "android-${UUID.randomUUID()}"
        sharedScope.launch {
            reportClientEventTask(context, deviceId, eventType, sessionId, callTraceId, callLegId, callState, displayedColor, status, reason, attempt, elapsedMs, httpStatus, errorCode, errorMessage, metadata, clientEventId)
        }
    }

    /**
     * Masks the value of any listed key, in any case, written as "key=value" or "key: value". The
     * value ends at a comma, brace or whitespace. Truncation to 1000 chars happens after masking.
     * For example, "Nonce: ab12, x=1" becomes "Nonce=[REDACTED], x=1". Null in gives null out.
     */
    fun safeError(value: String?): String? = value
        ?.replace(
            Regex("""(?i)(authorization|password|token|signature|public_key|private_key|challenge|nonce)\s*[:=]\s*[^,}\s]+"""),
            "$1=[REDACTED]"
        )
        ?.take(1000)

    private fun resolveContactDisplayName(context: Context, phoneNumber: String?): String {
        // Null, blank, whitespace-only or "unknown" in any case all get the fixed placeholder
        // text.
        val normalizedNumber = phoneNumber
            ?.trim()
            ?.takeIf { it.isNotBlank() && !it.equals("unknown", ignoreCase = true) }
            ?: return "מספר לא ידוע"

        return try {
            // The number is appended as a path segment, so characters like '#' or '/' must be
            // encoded.
            val encodedNumber = Uri.encode(normalizedNumber)
            val lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                encodedNumber
            )

            context.contentResolver.query(
                lookupUri,
                arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME),
                null,
                null,
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // Index 0 is DISPLAY_NAME, the only column in the projection.
                    val displayName = cursor.getString(0)
                    if (!displayName.isNullOrBlank()) {
                        // Returning inside use still closes the cursor.
                        return displayName
                    }
                }
            }

            // With no match or a blank name, the trimmed number is shown instead.
            normalizedNumber
        } catch (e: Exception) {
            // Query failures, such as a SecurityException without contacts permission, also fall
            // back to the number.
            Log.e("CALL_REDIRECTION", "resolveContactDisplayName failed", e)
            normalizedNumber
        }
    }

    /**
     * Each builder runs a blocking contacts query on the calling thread.
     */
    private fun buildCallerVerifiedMessage(
        context: Context,
        receiverPhone: String?
    ): String {
        val contactName = resolveContactDisplayName(context, receiverPhone)
        return "שיחה ל־$contactName אומתה בהצלחה"
    }

    private fun buildCallerDeviceMismatchMessage(
        context: Context,
        receiverPhone: String?
    ): String {
        val contactName = resolveContactDisplayName(context, receiverPhone)
        return "שיחה ל־$contactName זוהתה כחשודה להתחזות"
    }

    private fun buildCallerPartiallyVerifiedMessage(
        context: Context,
        receiverPhone: String?
    ): String {
        val contactName = resolveContactDisplayName(context, receiverPhone)
        return "שיחה ל־$contactName אומתה חלקית. אחד ממספרי הטלפון ממתין לאימות במייל"
    }

    private fun buildCallerNotVerifiableMessage(
        context: Context,
        receiverPhone: String?
    ): String {
        val contactName = resolveContactDisplayName(context, receiverPhone)
        return "שיחה ל־$contactName אינה ניתנת לאימות"
    }

    private fun buildCallerHijackMessage(
        context: Context,
        receiverPhone: String?
    ): String {
        val contactName = resolveContactDisplayName(context, receiverPhone)
        return "אימות השיחה עם $contactName נכשל במהלך השיחה. מומלץ לנתק מיד"
    }
}
