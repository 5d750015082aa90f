package com.solrodor.deepfakeapp

import android.content.Context
import android.util.Log
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.CallProofRequest
import com.solrodor.deepfakeapp.security.CryptoManager
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

object OutgoingVerificationManager {
    private const val TAG = "CALL_REDIRECTION"

    private const val PROOF_HTTP_MAX_ATTEMPTS = 3
    private const val PROOF_RETRY_DELAY_MS = 750L
    private const val CALLER_ANDROID_INTEGRITY_TIMEOUT_MS = 5_000L

    // Signs the caller's call proof, posts it to the server with retries, and turns the
    // server's answer into a proof submission result.
    private suspend fun submitProofForSession(
        context: Context,
        sessionId: String,
        challenge: String,
        nonce: String,
        callerDeviceId: String,
        source: String,
        callTraceId: String,
        callLegId: String
    ): ProofSubmissionResult {
        // Signing events report elapsed time from this point, which covers event reporting and
        // launching the attestation.
        val preparationStartedAtMs = System.currentTimeMillis()

        reportClientEvent(
            context = context,
            callerDeviceId = callerDeviceId,
            eventType = "CALLER_PROOF_PREPARATION_STARTED",
            sessionId = sessionId,
            callTraceId = callTraceId,
            callLegId = callLegId,
            sipCallState = "DIALING",
            uiPublicStatus = "STARTED",
            uiPublicReason = "ATTESTATION_WILL_RUN_IN_PARALLEL",
            metadata = mapOf("source" to source)
        )

        // Started before signing and never awaited. The proof below always reports integrity as
        // pending ("verified" null, "proof_waited_for_attestation" false) rather than carrying an
        // attestation result.
        launchShadowAttestation(
            context = context,
            sessionId = sessionId,
            callerDeviceId = callerDeviceId,
            source = source,
            callTraceId = callTraceId,
            callLegId = callLegId
        )

        val signature = try {
            val canonicalPayload = canonicalChallengePayload(
                sessionId = sessionId,
                challenge = challenge,
                nonce = nonce
            )

            Log.e(TAG, "Signing canonical payload for session=$sessionId")
            CryptoManager.signData(canonicalPayload)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Caller signature generation failed session=$sessionId", e)

            reportClientEvent(
                context = context,
                callerDeviceId = callerDeviceId,
                eventType = "CALLER_SIGNATURE_FAILED",
                sessionId = sessionId,
                callTraceId = callTraceId,
                callLegId = callLegId,
                sipCallState = "DIALING",
                uiPublicStatus = "FAILED",
                uiPublicReason = "LOCAL_SIGNING_EXCEPTION",
                elapsedMs = System.currentTimeMillis() - preparationStartedAtMs,
                exceptionType = e.javaClass.simpleName,
                errorMessage = e.message,
                metadata = mapOf("source" to source)
            )

            // A local signing failure makes no HTTP attempt and still returns an
            // await-final-decision result rather than a rejection.
            return ProofSubmissionResult.awaitFinalDecision(
                "SIGNATURE_GENERATION_FAILED",
                e.message
            )
        }

        reportClientEvent(
            context = context,
            callerDeviceId = callerDeviceId,
            eventType = "CALLER_SIGNATURE_CREATED",
            sessionId = sessionId,
            callTraceId = callTraceId,
            callLegId = callLegId,
            sipCallState = "DIALING",
            uiPublicStatus = "READY",
            uiPublicReason = "CRYPTOGRAPHIC_SIGNATURE_READY",
            elapsedMs = System.currentTimeMillis() - preparationStartedAtMs,
            metadata = mapOf("source" to source)
        )

        val apiService = ApiClient.getApiService(context)
        var lastError: String? = null

        // Makes up to 3 attempts with a fixed 750 ms pause between them. That adds at most 2 × 750
        // = 1500 ms of waiting on top of the request times.
        for (attempt in 1..PROOF_HTTP_MAX_ATTEMPTS) {
            // Each attempt's elapsedMs is measured from here, not from the start of preparation.
            val attemptStartedAtMs = System.currentTimeMillis()

            reportClientEvent(
                context = context,
                callerDeviceId = callerDeviceId,
                eventType = "CALLER_PROOF_HTTP_STARTED",
                sessionId = sessionId,
                callTraceId = callTraceId,
                callLegId = callLegId,
                sipCallState = "DIALING",
                uiPublicStatus = "SENDING",
                uiPublicReason = "PROOF_ATTEMPT",
                attempt = attempt,
                metadata = mapOf(
                    "source" to source,
                    "max_attempts" to PROOF_HTTP_MAX_ATTEMPTS
                )
            )

            // Each attempt rebuilds the request, so client_sent_at_ms reflects that attempt's send
            // time.
            val response = try {
                apiService.submitCallProof(
                    sessionId,
                    CallProofRequest(
                        caller_id = callerDeviceId,
                        signature = signature,
                        android_integrity = mapOf(
                            "provider" to "play_integrity",
                            "verified" to null,
                            "status" to "PENDING_SHADOW",
                            "reason" to "ASYNC_NON_BLOCKING",
                            "phase" to "caller_proof",
                            "source" to source,
                            "shadow_mode" to true,
                            "enforcement_enabled" to false,
                            "client_timeout_ms" to CALLER_ANDROID_INTEGRITY_TIMEOUT_MS,
                            "proof_waited_for_attestation" to false
                        ),
                        client_sent_at_ms = System.currentTimeMillis().toString()
                    )
                )
            } catch (e: CancellationException) {
                // Reported before the rethrow so that a cancelled attempt still leaves a trace
                // event.
                reportClientEvent(
                    context = context,
                    callerDeviceId = callerDeviceId,
                    eventType = "CALLER_PROOF_COROUTINE_CANCELLED",
                    sessionId = sessionId,
                    callTraceId = callTraceId,
                    callLegId = callLegId,
                    sipCallState = "DIALING",
                    uiPublicStatus = "CANCELLED",
                    uiPublicReason = "COROUTINE_CANCELLED",
                    attempt = attempt,
                    elapsedMs = System.currentTimeMillis() - attemptStartedAtMs,
                    metadata = mapOf("source" to source)
                )
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Caller proof network/client exception session=$sessionId attempt=$attempt", e)
                lastError = e.message

                reportClientEvent(
                    context = context,
                    callerDeviceId = callerDeviceId,
                    eventType = "CALLER_PROOF_HTTP_EXCEPTION",
                    sessionId = sessionId,
                    callTraceId = callTraceId,
                    callLegId = callLegId,
                    sipCallState = "DIALING",
                    uiPublicStatus = "FAILED",
                    uiPublicReason = "NETWORK_OR_CLIENT_EXCEPTION",
                    attempt = attempt,
                    elapsedMs = System.currentTimeMillis() - attemptStartedAtMs,
                    exceptionType = e.javaClass.simpleName,
                    errorMessage = e.message,
                    metadata = mapOf("source" to source)
                )

                // An exception on the final attempt ends the loop as unconfirmed delivery, not as
                // a rejection.
                if (attempt < PROOF_HTTP_MAX_ATTEMPTS) {
                    delay(PROOF_RETRY_DELAY_MS)
                    continue
                }

                return ProofSubmissionResult.awaitFinalDecision(
                    "PROOF_DELIVERY_UNCONFIRMED",
                    lastError
                )
            }

            if (!response.isSuccessful) {
                val errorText = safeError(response.errorBody()?.string())
                // Timeouts, rate limiting and server errors are worth another attempt.
                val retryable = response.code() == 408 ||
                    response.code() == 429 ||
                    response.code() >= 500

                Log.e(
                    TAG,
                    "Proof rejected session=$sessionId attempt=$attempt code=${response.code()} retryable=$retryable error=$errorText"
                )

                reportClientEvent(
                    context = context,
                    callerDeviceId = callerDeviceId,
                    eventType = "CALLER_PROOF_HTTP_FAILED",
                    sessionId = sessionId,
                    callTraceId = callTraceId,
                    callLegId = callLegId,
                    sipCallState = "DIALING",
                    uiPublicStatus = "FAILED",
                    uiPublicReason = if (retryable) "TRANSIENT_HTTP_ERROR" else "TERMINAL_HTTP_REJECTION",
                    attempt = attempt,
                    elapsedMs = System.currentTimeMillis() - attemptStartedAtMs,
                    httpStatus = response.code(),
                    errorMessage = errorText,
                    metadata = mapOf(
                        "source" to source,
                        "retryable" to retryable
                    )
                )

                if (retryable && attempt < PROOF_HTTP_MAX_ATTEMPTS) {
                    lastError = errorText
                    delay(PROOF_RETRY_DELAY_MS)
                    continue
                }

                // A retryable code on the last attempt counts as unconfirmed delivery, because the
                // server may still decide later.
                return if (retryable) {
                    ProofSubmissionResult.awaitFinalDecision(
                        "PROOF_DELIVERY_UNCONFIRMED",
                        errorText
                    )
                } else {
                    ProofSubmissionResult.rejected(
                        "HTTP_${response.code()}",
                        errorText
                    )
                }
            }

            // A null body turns every string below into "" and leaves every outcome flag false.
            // The result then carries empty state and status and a null reason.
            val body = response.body()
            // Locale.US keeps uppercasing independent of the device locale, so the comparisons
            // below match the same way on every device.
            val status = body?.status?.uppercase(Locale.US).orEmpty()
            val authenticationState = body?.authentication_state?.uppercase(Locale.US).orEmpty()
            // When authentication_state is blank, status stands in for it in the returned state.
            // The flag checks below still use the raw authenticationState.
            val effectiveAuthenticationState = authenticationState.ifBlank { status }
            val color = body?.display_color?.uppercase(Locale.US).orEmpty()
            val reason = body?.reason?.uppercase(Locale.US).orEmpty()
            val cryptographicFailure = isCryptographicFailureDecision(
                status = status,
                authenticationState = authenticationState,
                reason = reason
            )
            val nonVerifiableDecision = isNonVerifiableDecision(
                status = status,
                authenticationState = authenticationState,
                reason = reason
            )
            // An impostor needs all four conditions at once: a final decision, RED, a
            // cryptographic-failure decision and not a non-verifiable one. When set, it clears
            // every other outcome flag and overrides the reported state and status.
            val explicitImpostor =
                body?.final_decision == true &&
                    color == "RED" &&
                    cryptographicFailure &&
                    !nonVerifiableDecision

            Log.e(
                TAG,
                "Proof response session=$sessionId status=$status state=$effectiveAuthenticationState color=$color final=${body?.final_decision} reason=${body?.reason}"
            )

            // Falls back to the effective state when status is blank, and to a fixed reason when
            // the server gives none.
            reportClientEvent(
                context = context,
                callerDeviceId = callerDeviceId,
                eventType = "CALLER_PROOF_HTTP_ACCEPTED",
                sessionId = sessionId,
                callTraceId = callTraceId,
                callLegId = callLegId,
                sipCallState = "DIALING",
                authenticationVisualState = color.ifBlank { null },
                uiPublicStatus = status.ifBlank { effectiveAuthenticationState },
                uiPublicReason = body?.reason ?: "SERVER_RESPONSE_RECEIVED",
                attempt = attempt,
                elapsedMs = System.currentTimeMillis() - attemptStartedAtMs,
                httpStatus = response.code(),
                metadata = mapOf(
                    "source" to source,
                    "authentication_state" to authenticationState,
                    "final_decision" to body?.final_decision,
                    "suspicious_side" to body?.suspicious_side,
                    "caller_verified" to body?.caller_verified,
                    "receiver_verified" to body?.receiver_verified
                )
            )

            // Checked against both status and authentication_state. It is independent of the
            // outcome flags, and it suppresses only the waiting flag.
            val reenrollmentRequired =
                isDeviceReenrollmentRequiredStatus(status) ||
                    isDeviceReenrollmentRequiredStatus(authenticationState)

            // Needs both caller_verified and receiver_verified to be true, whatever the color or
            // status says. After the == true check on caller_verified, body is known to be
            // non-null.
            val verifiedDecision =
                !explicitImpostor &&
                    (
                        color == "GREEN" ||
                            status == "VERIFIED" ||
                            status == "TRUSTED" ||
                            authenticationState == "VERIFIED" ||
                            authenticationState == "TRUSTED"
                        ) &&
                    body?.caller_verified == true &&
                    body.receiver_verified == true

            val partiallyVerifiedDecision =
                !explicitImpostor &&
                    (
                        status == "PARTIALLY_VERIFIED" ||
                            status == "ACTIVE_PARTIALLY_VERIFIED" ||
                            authenticationState == "PARTIALLY_VERIFIED"
                        )

            // Not exclusive with the partially-verified flag: both can be true for the same
            // response.
            val notVerifiableDecision =
                !explicitImpostor &&
                    (
                        nonVerifiableDecision ||
                            color == "ORANGE" ||
                            status == "CONTACT_NOT_VERIFIABLE" ||
                            status == "CALLER_NOT_VERIFIABLE" ||
                            status == "RECEIVER_NOT_VERIFIABLE" ||
                            status == "NOT_VERIFICATION_REQUIRED" ||
                            status == "REGISTERED_NOT_TRUSTED_CONTACT" ||
                            authenticationState == "NOT_VERIFIABLE" ||
                            authenticationState == "REGISTERED_NOT_TRUSTED"
                        )

            // && binds tighter than ||, so the last clause reads as (caller_verified == true &&
            // receiver_verified != true): the caller is verified but the receiver is not yet. This
            // flag is true only when no other outcome flag and no re-enrollment flag is set.
            val waitingForFinalDecision =
                !explicitImpostor &&
                    !verifiedDecision &&
                    !partiallyVerifiedDecision &&
                    !notVerifiableDecision &&
                    !reenrollmentRequired &&
                    (
                        status == "CALLER_VERIFIED" ||
                            status == "PENDING_SIGNATURE" ||
                            authenticationState == "PENDING_SIGNATURE" ||
                            authenticationState == "PENDING" ||
                            authenticationState == "VERIFYING" ||
                            body?.caller_verified == true &&
                            body.receiver_verified != true
                        )

            // The arguments are positional, so their order must match the ProofSubmissionResult
            // constructor.
            return ProofSubmissionResult(
                verifiedDecision,
                partiallyVerifiedDecision,
                notVerifiableDecision,
                waitingForFinalDecision,
                reenrollmentRequired,
                if (explicitImpostor) "NOT_VERIFIED" else effectiveAuthenticationState,
                if (explicitImpostor) "IMPOSTOR" else status,
                body?.reason
            )
        }

        // Reached only if the loop runs no attempts. On the final attempt every path returns
        // inside the loop.
        return ProofSubmissionResult.awaitFinalDecision(
            "PROOF_DELIVERY_UNCONFIRMED",
            lastError
        )
    }

}
