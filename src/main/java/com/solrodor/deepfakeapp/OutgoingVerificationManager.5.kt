package com.solrodor.deepfakeapp

import android.content.Context
import android.util.Log
import com.solrodor.deepfakeapp.network.ApiClient
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

object OutgoingVerificationManager {
    private const val TAG = "CALL_REDIRECTION"

    private const val SESSION_POLL_INTERVAL_MS = 1_000L
    private const val SESSION_VERIFICATION_TOTAL_TIMEOUT_SECONDS = 30
    /**
     * The loop is bounded only by this count, not by the 30-second constant, which is just
     * reported. Each attempt sleeps first, so 32 × 1,000 ms gives at least 32 s of delays plus
     * request time.
     */
    private const val SESSION_POLL_MAX_ATTEMPTS = 32

    /**
     * Terminal outcomes of the wait. Exhausting the attempts also maps to NON_VERIFIABLE.
     */
    private enum class SessionVerificationWaitResult {
        VERIFIED,
        PARTIALLY_VERIFIED,
        NON_VERIFIABLE,
        CRYPTOGRAPHIC_FAILURE,
        REENROLLMENT_REQUIRED,
    }

    // Polls the caller-side session status once per interval until a terminal
    // verification result arrives or the attempts run out.
    private suspend fun waitForSessionVerificationResult(
        context: Context,
        sessionId: String,
        callerDeviceId: String,
        source: String,
        callTraceId: String,
        callLegId: String,
    ): SessionVerificationWaitResult {
        val api = ApiClient.getApiService(context)
        val startedAtMs = System.currentTimeMillis()

        repeat(SESSION_POLL_MAX_ATTEMPTS) { index ->
            delay(SESSION_POLL_INTERVAL_MS)

            try {
                val response = api.getCallSessionStatus(
                    sessionId,
                    "caller",
                )

                if (response.isSuccessful) {
                    val body = response.body()
                    val session = body?.session

                    // Null sessions or fields become empty strings, which match no status, so the
                    // poll continues. Locale.US keeps uppercasing independent of the device
                    // locale.
                    val sessionStatus = session?.session_status
                        .orEmpty()
                        .uppercase(Locale.US)

                    val authenticationState = session?.authentication_state
                        .orEmpty()
                        .uppercase(Locale.US)

                    val verificationStatus = body?.verification_status
                        .orEmpty()
                        .uppercase(Locale.US)

                    // The body's colour is preferred over the session's.
                    val color = body?.display_color
                        ?: session?.display_color
                        ?: ""

                    val sessionColor = color.uppercase(Locale.US)

                    // Either the body or the session can mark the decision as final.
                    val finalDecision = body?.final_decision == true ||
                        session?.final_decision == true

                    val callerVerified = session?.caller_verified == true
                    val receiverVerified = session?.receiver_verified == true

                    val elapsedMs = System.currentTimeMillis() - startedAtMs

                    Log.e(
                        TAG,
                        "Session status poll attempt=${index + 1} " +
                            "session=$sessionId " +
                            "status=$sessionStatus " +
                            "auth=$authenticationState " +
                            "verification=$verificationStatus " +
                            "color=$sessionColor " +
                            "final=$finalDecision " +
                            "callerVerified=$callerVerified " +
                            "receiverVerified=$receiverVerified " +
                            "elapsedMs=$elapsedMs",
                    )

                    // Re-enrollment is checked before any colour or verification result, so it
                    // wins even over a final RED or GREEN.
                    if (isDeviceReenrollmentRequiredStatus(sessionStatus) || isDeviceReenrollmentRequiredStatus(authenticationState)) {
                        return SessionVerificationWaitResult.REENROLLMENT_REQUIRED
                    }

                    // A RED that is not final does not end the wait; it falls through to the later
                    // checks and may keep polling.
                    if (finalDecision && sessionColor == "RED") {
                        // A blank verification status falls back to the session status for the
                        // reported name.
                        val firedTruthName = verificationStatus.ifBlank {
                            sessionStatus
                        }

                        val reason = body?.reason
                            ?: session?.directional_reason

                        val suspiciousSide = body?.suspicious_side
                            ?: session?.suspicious_side

                        reportClientEvent(
                            context = context,
                            callerDeviceId = callerDeviceId,
                            eventName = "CALLER_FINAL_RED_DECISION_RECEIVED",
                            sessionId = sessionId,
                            callTraceId = callTraceId,
                            callLegId = callLegId,
                            callerSessionStatus = "DIALING",
                            finalColor = "RED",
                            firedTruthName = firedTruthName,
                            terminalReason = reason,
                            pollAttempt = index + 1,
                            totalPollTimeMs = elapsedMs,
                            diagnostics = mapOf(
                                "source" to source,
                                "suspicious_side" to suspiciousSide,
                                "caller_verified" to callerVerified,
                                "receiver_verified" to receiverVerified,
                            ),
                        )

                        return SessionVerificationWaitResult.CRYPTOGRAPHIC_FAILURE
                    }

                    // GREEN alone is enough. Without it, all four status and side conditions must
                    // hold.
                    val truthVerified =
                        sessionColor == "GREEN" ||
                            (
                                sessionStatus == "ACTIVE_VERIFIED" &&
                                    authenticationState == "VERIFIED" &&
                                    callerVerified &&
                                    receiverVerified
                                )

                    if (truthVerified) {
                        return SessionVerificationWaitResult.VERIFIED
                    }

                    val truthPartiallyVerified =
                        sessionStatus == "ACTIVE_PARTIALLY_VERIFIED" &&
                            authenticationState == "PARTIALLY_VERIFIED" &&
                            callerVerified &&
                            receiverVerified

                    if (truthPartiallyVerified) {
                        return SessionVerificationWaitResult.PARTIALLY_VERIFIED
                    }

                    val truthNotVerifiable =
                        sessionColor == "ORANGE" ||
                            sessionStatus == "CONTACT_NOT_VERIFIABLE" ||
                            sessionStatus == "CALLER_NOT_VERIFIABLE" ||
                            sessionStatus == "RECEIVER_NOT_VERIFIABLE" ||
                            sessionStatus == "PHONE_BINDING_NOT_VERIFIABLE" ||
                            sessionStatus == "REGISTERED_NOT_TRUSTED_CONTACT" ||
                            sessionStatus == "PROOF_TIMEOUT" ||
                            sessionStatus == "CALLER_PROOF_TIMEOUT" ||
                            sessionStatus == "RECEIVER_PROOF_TIMEOUT" ||
                            sessionStatus == "BIDIRECTIONAL_PROOF_TIMEOUT" ||
                            sessionStatus == "PROOF_NOT_RECEIVED" ||
                            sessionStatus == "CHALLENGE_EXPIRED" ||
                            authenticationState == "NOT_VERIFIABLE" ||
                            authenticationState == "REGISTERED_NOT_TRUSTED" ||
                            authenticationState == "NOT_VERIFIED"

                    // Checked after the verified outcomes, so a GREEN colour wins over any of
                    // these statuses.
                    if (truthNotVerifiable) {
                        return SessionVerificationWaitResult.NON_VERIFIABLE
                    }

                    // Only the body's reason is used here, and it is empty when absent.
                    val reason = body?.reason
                        ?: ""

                    if (
                        isCryptographicFailureDecision(
                            status = sessionStatus,
                            authenticationState = authenticationState,
                            reason = reason,
                        )
                    ) {
                        return SessionVerificationWaitResult.CRYPTOGRAPHIC_FAILURE
                    }
                } else {
                    // A non-success response only logs and still uses up an attempt. The raw body
                    // goes through safeError before logging.
                    val rawError = response.errorBody()?.string()

                    val safeErrorValue = safeError(rawError)

                    Log.e(
                        TAG,
                        "Session status poll failed attempt=${index + 1}: ${response.code()} $safeErrorValue",
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not swallowed by the generic catch below.
                throw e
            } catch (e: Exception) {
                Log.e(
                    TAG,
                    "Session status poll exception attempt=${index + 1}",
                    e,
                )
            }
        }

        // Running out of attempts is reported as an ORANGE proof timeout and treated as
        // non-verifiable, not as a cryptographic failure.
        val totalPollTimeMs = System.currentTimeMillis() - startedAtMs

        reportClientEvent(
            context = context,
            callerDeviceId = callerDeviceId,
            eventName = "CALLER_PROOF_WAIT_EXHAUSTED",
            sessionId = sessionId,
            callTraceId = callTraceId,
            callLegId = callLegId,
            callerSessionStatus = "DIALING",
            finalColor = "ORANGE",
            firedTruthName = "PROOF_TIMEOUT",
            terminalReason = "NO_TERMINAL_VERIFIED_RESULT_WITHIN_PROOF_WINDOW",
            pollAttempt = SESSION_POLL_MAX_ATTEMPTS,
            totalPollTimeMs = totalPollTimeMs,
            diagnostics = mapOf(
                "source" to source,
                "proof_timeout_seconds" to SESSION_VERIFICATION_TOTAL_TIMEOUT_SECONDS,
                "poll_interval_ms" to SESSION_POLL_INTERVAL_MS,
            ),
        )

        return SessionVerificationWaitResult.NON_VERIFIABLE
    }

}
