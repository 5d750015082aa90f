package com.solrodor.deepfakeapp

import android.content.Context
import android.os.Build
import android.util.Log
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.CallEventOutgoingRequest
import com.solrodor.deepfakeapp.security.CryptoManager
import kotlinx.coroutines.delay
import java.util.Locale
import java.util.concurrent.CancellationException

object OutgoingVerificationManager {

    private const val TAG = "CALL_REDIRECTION"

    /**
     * The retry budget is 12 attempts × 750 ms = 9 s of waiting, plus request time. Every
     * non-decisive attempt, including the last, sleeps once.
     */
    private const val MAX_ATTEMPTS = 12

    private const val RETRY_DELAY_MS = 750L

    /**
     * Outcomes of waiting for the server's final decision after the caller proof was submitted.
     */
    private enum class SessionVerificationWaitResult {
        VERIFIED,
        PARTIALLY_VERIFIED,
        NON_VERIFIABLE,
        CRYPTOGRAPHIC_FAILURE,
        REENROLLMENT_REQUIRED
    }

    /**
     * Reports an outgoing call leg, retrying until the server returns a decisive status. It then
     * shows exactly one caller status overlay, unless the flow goes stale or the session data is
     * incomplete.
     */
    suspend fun handleOutgoingCall(
        context: Context,
        receiverPhone: String,
        source: String,
        attemptId: Long,
        callTraceId: String? = null,
        callLegId: String? = null,
        outgoingPhoneAccountNumber: String? = null
    ) {
        Log.e(TAG, "handleOutgoingCall START receiverPhone=$receiverPhone attemptId=$attemptId source=$source trace=$callTraceId leg=$callLegId sdk=${Build.VERSION.SDK_INT}")

        // The key pair must exist before the public key is read and before the call event is
        // signed.
        CryptoManager.generateKeyPairIfNeeded()

        val apiService = ApiClient.getApiService(context)

        val deviceIdentity = DeviceIdentityProvider.getDeviceIdentity(context, null)
        val deviceId = deviceIdentity.deviceId

        val publicKeyBase64 = CryptoManager.getPublicKey()
        val outgoingRequestedAt = System.currentTimeMillis().toString()

        // The timestamp is signed once and reused on every retry, so all attempts carry the same
        // signature while each request gets its own fresh timestamp. A signing failure does not
        // stop the call flow. The request is still sent with a null signature field.
        val outgoingEventSignature = try {
            CryptoManager.signData(
                canonicalOutgoingCallEventSignaturePayload(
                    deviceId,
                    receiverPhone,
                    callTraceId,
                    callLegId,
                    outgoingRequestedAt
                )
            )
        } catch (cancel: CancellationException) {
            // This catch is the same CancellationException that coroutine cancellation throws.
            // Without rethrowing it, the broad Exception catch below would swallow cancellation
            // and keep the flow running.
            throw cancel
        } catch (e: Exception) {
            Log.e(
                TAG,
                "Outgoing call-event signature generation failed attemptId=$attemptId receiver=$receiverPhone trace=$callTraceId leg=$callLegId",
                e
            )
            null
        }

        // Reported once before any attempt, with a snapshot of the sessions already verified on
        // this source.
        reportClientEvent(
            context = context,
            deviceId = deviceId,
            event = "OUTGOING_CALL_LEG_STARTED",
            sessionId = null,
            callTraceId = callTraceId,
            callLegId = callLegId,
            lifecycleState = "DIALING",
            verificationStatus = "STARTED",
            reasonCode = "INDEPENDENT_CALL_LEG",
            extra = mapOf(
                "source" to source,
                "receiver_phone" to receiverPhone,
                "existing_verified_session_ids" to activeSessionIdsForSource(source).toList()
            )
        )

        Log.e(
            TAG,
            "Outgoing identity source=receiver_displayed_number_only callerPhoneHint=" +
                "DEVICE_BINDING_HINT_IGNORED device=$deviceId receiver=$receiverPhone source=$source"
        )

        // The caller phone is never sent; the server binds the caller by device identity only.
        val callerPhoneHint = "DEVICE_BINDING_HINT_IGNORED"
        var lastStatus: String? = null

        // Report the outgoing leg until the server answers with a decisive status.
        repeat(MAX_ATTEMPTS) { index ->
            if (!OutgoingVerificationAttemptState.isCurrent(attemptId, receiverPhone, source)) {
                Log.e(TAG, "Stopping stale outgoing flow attemptId=$attemptId receiverPhone=$receiverPhone source=$source")
                return
            }

            // Attempts are numbered from 1 in logs and reported events.
            val attempt = index + 1

            val response = try {
                // The request is built inside the try, so a failure while building it is treated
                // like a network failure and consumes an attempt.
                val request = CallEventOutgoingRequest(
                    deviceId,
                    callerPhoneHint,
                    receiverPhone,
                    publicKeyBase64,
                    deviceIdentity.androidId,
                    deviceIdentity.deviceModel,
                    deviceIdentity.simHash,
                    System.currentTimeMillis().toString(),
                    mapOf(
                        "source" to source,
                        "platform" to "android",
                        "communication_channel" to communicationChannelFromSource(source),
                        "phase" to "outgoing_verification",
                        "attempt" to attempt,
                        "sdk" to Build.VERSION.SDK_INT,
                        "call_trace_id" to callTraceId,
                        "call_leg_id" to callLegId,
                        "outgoing_event_signature_version" to "OUTGOING_CALL_EVENT_V1",
                        "outgoing_event_signed_at" to outgoingRequestedAt,
                        "outgoing_event_signature" to outgoingEventSignature,
                        "outgoing_phone_account_number" to outgoingPhoneAccountNumber,
                        "outgoing_phone_account_number_advisory_only" to true,
                        "existing_verified_session_ids" to activeSessionIdsForSource(source).toList()
                    )
                )
                apiService.reportOutgoingCall(request)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (e: Exception) {
                Log.e(TAG, "Outgoing report exception attempt=$attempt receiver=$receiverPhone", e)
                reportClientEvent(
                    context = context,
                    deviceId = deviceId,
                    event = "OUTGOING_REPORT_EXCEPTION",
                    sessionId = null,
                    callTraceId = callTraceId,
                    callLegId = callLegId,
                    lifecycleState = "DIALING",
                    verificationStatus = "FAILED",
                    reasonCode = "NETWORK_OR_CLIENT_EXCEPTION",
                    attempt = attempt,
                    errorType = e.javaClass.simpleName,
                    errorMessage = e.message,
                    extra = mapOf("source" to source)
                )
                // Both transport exceptions and HTTP errors consume one of MAX_ATTEMPTS before
                // retrying.
                delay(RETRY_DELAY_MS)
                return@repeat
            }

            if (!response.isSuccessful) {
                val errorBody = response.errorBody()?.string()
                // Only the sanitised error text reaches the log and the reported event, never the
                // raw error body.
                val safeError = safeError(errorBody)

                Log.e(
                    TAG,
                    "Outgoing report failed attempt=$attempt: ${response.code()} $safeError"
                )
                reportClientEvent(
                    context = context,
                    deviceId = deviceId,
                    event = "OUTGOING_REPORT_HTTP_FAILED",
                    sessionId = null,
                    callTraceId = callTraceId,
                    callLegId = callLegId,
                    lifecycleState = "DIALING",
                    verificationStatus = "FAILED",
                    reasonCode = "HTTP_ERROR",
                    attempt = attempt,
                    httpStatusCode = response.code(),
                    errorMessage = safeError,
                    extra = mapOf("source" to source)
                )

                delay(RETRY_DELAY_MS)
                return@repeat
            }

            val body = response.body()
            val status = body?.status
            val sessionId = body?.session?.id

            // This keeps the server's original casing. It is used only in the exhaustion log after
            // the loop.
            lastStatus = body?.status

            Log.e(
                TAG,
                "Outgoing report attempt=$attempt status=$status reason=${body?.reason} session=$sessionId"
            )

            // Statuses are compared case-insensitively. Locale.US keeps the uppercase mapping
            // independent of the device locale. A null body or status matches no case and falls to
            // the retry branch.
            when (body?.status?.uppercase(Locale.US)) {
                "WAITING_FOR_COUNTERPART_EVENT",
                "WAITING_FOR_REGISTERED_CALLER_PROOF",
                "WAITING_FOR_REGISTERED_RECEIVER_EVENT" -> {
                    // The counterpart has not reported yet. The same leg is reported again after
                    // the delay.
                    Log.e(
                        TAG,
                        "Waiting for counterpart event attempt=$attempt status=${body?.status} reason=${body?.reason}"
                    )
                    delay(RETRY_DELAY_MS)
                }

                "BIDIRECTIONAL_PROOF_TIMEOUT",
                "CHALLENGE_EXPIRED",
                "CALLER_PROOF_TIMEOUT",
                "NOT_VERIFIED",
                "PROOF_TIMEOUT",
                "PROOF_NOT_RECEIVED",
                "RECEIVER_PROOF_TIMEOUT" -> {
                    showCallerStatusOverlay(
                        context = context,
                        status = "CALLER_NOT_VERIFIABLE",
                        receiverPhone = receiverPhone,
                        message = buildCallerNotVerifiableMessage(context, receiverPhone),
                        attemptId = attemptId,
                        source = source,
                        sessionId = body?.session?.id,
                        callTraceId = callTraceId,
                        callLegId = callLegId
                    )
                    return
                }

                "CALLER_DEVICE_MISMATCH",
                "PROOF_REPLAY_DETECTED",
                "RECEIVER_DEVICE_MISMATCH",
                "DEVICE_MISMATCH",
                "PROOF_DEVICE_MISMATCH",
                "IMPOSTOR_SUSPECTED",
                "PROOF_SIGNATURE_REJECTED",
                "HEARTBEAT_SIGNATURE_REJECTED",
                "HEARTBEAT_REPLAY_DETECTED",
                "RECEIVER_SIGNATURE_REJECTED",
                "IMPOSTOR",
                "HEARTBEAT_DEVICE_MISMATCH",
                "INVALID_SIGNATURE",
                "SIGNATURE_REJECTED" -> {
                    showCallerStatusOverlay(
                        context = context,
                        status = "IMPOSTOR",
                        receiverPhone = receiverPhone,
                        message = buildCallerDeviceMismatchMessage(context, receiverPhone),
                        attemptId = attemptId,
                        source = source,
                        sessionId = body?.session?.id,
                        callTraceId = callTraceId,
                        callLegId = callLegId
                    )
                    // Identity or signature rejections additionally post a notification about an
                    // unknown device for this device id.
                    maybePostUnknownDeviceActionNotification(context, deviceId)
                    return
                }

                "CONTACT_NOT_VERIFIABLE",
                "REGISTERED_NOT_TRUSTED_CONTACT",
                "RECEIVER_NOT_VERIFIABLE",
                "CALLER_NOT_VERIFIABLE",
                "NOT_VERIFICATION_REQUIRED" -> {
                    showCallerStatusOverlay(
                        context = context,
                        status = "CALLER_NOT_VERIFIABLE",
                        receiverPhone = receiverPhone,
                        message = buildCallerNotVerifiableMessage(context, receiverPhone),
                        attemptId = attemptId,
                        source = source,
                        callTraceId = callTraceId,
                        callLegId = callLegId
                    )
                    return
                }

                "PARTIALLY_VERIFIED",
                "ACTIVE_PARTIALLY_VERIFIED" -> {
                    showCallerStatusOverlay(
                        context = context,
                        status = "PARTIALLY_VERIFIED",
                        receiverPhone = receiverPhone,
                        message = buildCallerPartiallyVerifiedMessage(context, receiverPhone),
                        attemptId = attemptId,
                        source = source,
                        callTraceId = callTraceId,
                        callLegId = callLegId
                    )
                    return
                }

                "DEVICE_REENROLLMENT_REQUIRED",
                "RE_ENROLLMENT_REQUIRED" -> {
                    // `== true` treats a missing flag as not due. The notification needs a
                    // non-blank request id after trimming. Marking and the overlay below happen
                    // whether or not it was posted.
                    if (body?.reenrollment_notification_due == true) {
                        val reenrollmentRequestId = body?.reenrollment_request_id
                            ?.trim()
                            ?.takeIf { it.isNotBlank() }
                        if (reenrollmentRequestId != null) {
                            RestoreReenrollmentManager.postDeviceReenrollmentRequiredNotification(
                                context,
                                reenrollmentRequestId
                            )
                        } else {
                            Log.w(
                                "REENROLLMENT",
                                "Outgoing re-enrollment notification was due but reenrollment_request_id is missing"
                            )
                        }
                    }
                    markReenrollmentRequiredFromOutgoing(body?.status, body?.reason, source)
                    showCallerReenrollmentRequiredOverlay(
                        context,
                        receiverPhone,
                        body?.reason,
                        attemptId,
                        source,
                        body?.reenrollment_email_sent,
                        body?.reenrollment_email_recently_sent
                    )
                    return
                }

                "CALLER_PHONE_BINDING_ACTION_SUGGESTED" -> {
                    // A fixed message with an in-app link to the phone-number screen. The caller
                    // is still shown as not verifiable.
                    showCallerStatusOverlay(
                        context = context,
                        status = "CALLER_NOT_VERIFIABLE",
                        receiverPhone = receiverPhone,
                        message = "\u05d4\u05de\u05e1\u05e4\u05e8 \u05e9\u05de\u05de\u05e0\u05d5 \u05d1\u05d5\u05e6\u05e2\u05d4 \u05d4\u05e9\u05d9\u05d7\u05d4 \u05d0\u05d9\u05e0\u05d5 \u05de\u05e9\u05d5\u05d9\u05da \u05dc\u05d7\u05e9\u05d1\u05d5\u05df",
                        attemptId = attemptId,
                        source = source,
                        callTraceId = callTraceId,
                        callLegId = callLegId,
                        actionLabel = "\u05d4\u05d5\u05e1\u05e4\u05ea \u05de\u05e1\u05e4\u05e8",
                        actionUri = "deepfakeapp://my-phones"
                    )
                    return
                }

                "SESSION_CREATED",
                "SESSION_ALREADY_EXISTS" -> {
                    val session = body?.session
                    // This path and the missing challenge path below end the flow without showing
                    // any overlay.
                    if (session == null) {
                        Log.e(TAG, "Session status returned without session body")
                        return
                    }
                    val createdSessionId = session.id
                    attachWhatsAppSessionToRuntimeIfCorrelated(source, createdSessionId, callTraceId, callLegId)

                    val challenge = session.challenge
                    val challengeNonce = session.challenge_nonce
                    // A proof needs both challenge and nonce. Without either, the failure is
                    // reported and no proof is signed.
                    if (challenge.isNullOrBlank() || challengeNonce.isNullOrBlank()) {
                        Log.e(TAG, "Session $createdSessionId missing challenge or nonce. Cannot sign proof.")
                        reportClientEvent(
                            context = context,
                            deviceId = deviceId,
                            event = "CALLER_PROOF_INPUT_MISSING",
                            sessionId = createdSessionId,
                            callTraceId = callTraceId,
                            callLegId = callLegId,
                            lifecycleState = "DIALING",
                            verificationStatus = "FAILED",
                            reasonCode = "MISSING_CHALLENGE_OR_NONCE",
                            extra = mapOf("source" to source)
                        )
                        return
                    }

                    // Sessions already verified on this source are moved to call waiting for the new leg.
                    val previousSessionIds = activeSessionIdsForSource(source).filter { it != createdSessionId }
                    for (previousSessionId in previousSessionIds) {
                        reportLifecycleStateForSource(
                            context,
                            previousSessionId,
                            deviceId,
                            "CALL_WAITING",
                            "$source:new_outgoing_leg",
                            relatedSessionIds = listOf(createdSessionId),
                            extra = mapOf(
                                "new_call_trace_id" to callTraceId,
                                "new_call_leg_id" to callLegId,
                                "new_receiver_phone" to receiverPhone
                            )
                        )
                    }
                    reportLifecycleStateForSource(
                        context,
                        createdSessionId,
                        deviceId,
                        "DIALING",
                        source,
                        callTraceId,
                        callLegId,
                        previousSessionIds,
                        mapOf("receiver_phone" to receiverPhone)
                    )

                    Log.e(TAG, "Submitting caller proof immediately without waiting for shadow attestation session=$createdSessionId")
                    val proofResult = submitProofForSession(
                        context,
                        createdSessionId,
                        challenge,
                        challengeNonce,
                        deviceId,
                        source,
                        callTraceId,
                        callLegId
                    )

                    // A null waitResult means no server decision was awaited. The proof result
                    // alone then decides the outcome.
                    val waitResult = if (proofResult.waitingForReceiverProof) {
                        Log.e(
                            TAG,
                            "Caller proof is accepted or delivery is unconfirmed; waiting up to 30 seconds for canonical server decision session=$createdSessionId state=${proofResult.state} status=${proofResult.status}"
                        )
                        waitForSessionVerificationResult(
                            context,
                            createdSessionId,
                            deviceId,
                            source,
                            callTraceId,
                            callLegId
                        )
                    } else {
                        null
                    }

                    // Either the immediate proof result or the later server decision is enough to
                    // count as verified. The same holds for partial verification.
                    val fullyVerified = proofResult.fullyVerified ||
                        waitResult == SessionVerificationWaitResult.VERIFIED
                    val partiallyVerified = proofResult.partiallyVerified ||
                        waitResult == SessionVerificationWaitResult.PARTIALLY_VERIFIED

                    // Branch order sets precedence. Full verification wins over partial, then
                    // re-enrollment from the proof, then from the wait, then cryptographic
                    // failure. Non-verifiable is the last fallback.
                    when {
                        fullyVerified -> {
                            Log.e(TAG, "Cryptographic verification SUCCESS for independent session=$createdSessionId")
                            showCallerStatusOverlay(
                                context = context,
                                status = "TRUSTED",
                                receiverPhone = receiverPhone,
                                message = buildCallerVerifiedMessage(context, receiverPhone),
                                attemptId = attemptId,
                                source = source,
                                sessionId = createdSessionId,
                                callTraceId = callTraceId,
                                callLegId = callLegId
                            )
                            // The callback ignores heartbeatStatus. Every invocation replaces the
                            // overlay with IMPOSTOR for this session, passing null attemptId and
                            // source.
                            startHeartbeatForSource(
                                context,
                                createdSessionId,
                                deviceId,
                                source,
                                { heartbeatStatus: String? ->
                                    showCallerStatusOverlay(
                                        context = context,
                                        status = "IMPOSTOR",
                                        receiverPhone = receiverPhone,
                                        message = buildCallerDeviceMismatchMessage(context, receiverPhone),
                                        attemptId = null,
                                        source = null,
                                        sessionId = createdSessionId,
                                        callTraceId = callTraceId,
                                        callLegId = callLegId
                                    )
                                },
                                callTraceId,
                                callLegId
                            )
                            // The leg count is read after the heartbeat for this session has been
                            // started.
                            reportLifecycleStateForSource(
                                context,
                                createdSessionId,
                                deviceId,
                                "ACTIVE",
                                source,
                                callTraceId,
                                callLegId,
                                previousSessionIds,
                                mapOf(
                                    "receiver_phone" to receiverPhone,
                                    "verified_call_leg_count" to activeHeartbeatCountForSource(source)
                                )
                            )
                        }

                        partiallyVerified -> {
                            showCallerStatusOverlay(
                                context = context,
                                status = "PARTIALLY_VERIFIED",
                                receiverPhone = receiverPhone,
                                message = buildCallerPartiallyVerifiedMessage(context, receiverPhone),
                                attemptId = attemptId,
                                source = source,
                                sessionId = createdSessionId,
                                callTraceId = callTraceId,
                                callLegId = callLegId
                            )
                        }

                        proofResult.reenrollmentRequired -> {
                            markReenrollmentRequiredFromOutgoing(
                                proofResult.status ?: proofResult.state,
                                proofResult.reason,
                                source
                            )
                            showCallerReenrollmentRequiredOverlay(
                                context,
                                receiverPhone,
                                proofResult.reason,
                                attemptId,
                                source
                            )
                        }

                        // The overlay reason is fixed here rather than taken from the server
                        // response.
                        waitResult == SessionVerificationWaitResult.REENROLLMENT_REQUIRED -> {
                            showCallerReenrollmentRequiredOverlay(
                                context,
                                receiverPhone,
                                "RECEIVER_DEVICE_IDENTITY_LOST",
                                attemptId,
                                source
                            )
                        }

                        waitResult == SessionVerificationWaitResult.CRYPTOGRAPHIC_FAILURE -> {
                            Log.e(
                                TAG,
                                "Final server decision is RED. Missing or rejected required proof is red on both sides session=$createdSessionId"
                            )
                            showCallerStatusOverlay(
                                context = context,
                                status = "IMPOSTOR",
                                receiverPhone = receiverPhone,
                                message = buildCallerDeviceMismatchMessage(context, receiverPhone),
                                attemptId = attemptId,
                                source = source,
                                sessionId = createdSessionId,
                                callTraceId = callTraceId,
                                callLegId = callLegId
                            )
                        }

                        // This branch is reached only when no earlier case matched. Any result
                        // that neither the proof nor the wait marks as non-verifiable is shown as
                        // IMPOSTOR, including a proof that was not awaited (waitResult null). Only
                        // the `else` below shows CALLER_NOT_VERIFIABLE.
                        !proofResult.nonVerifiable &&
                            waitResult != SessionVerificationWaitResult.NON_VERIFIABLE -> {
                            // When the flow waited for the receiver, the wait result already
                            // decided the outcome. The failure is logged only for a proof rejected
                            // outright.
                            if (!proofResult.waitingForReceiverProof) {
                                Log.e(
                                    TAG,
                                    "Cryptographic verification FAILED session=$createdSessionId state=${proofResult.state} status=${proofResult.status} reason=${proofResult.reason}"
                                )
                            }
                            showCallerStatusOverlay(
                                context = context,
                                status = "IMPOSTOR",
                                receiverPhone = receiverPhone,
                                message = buildCallerDeviceMismatchMessage(context, receiverPhone),
                                attemptId = attemptId,
                                source = source,
                                sessionId = createdSessionId,
                                callTraceId = callTraceId,
                                callLegId = callLegId
                            )
                        }

                        else -> {
                            showCallerStatusOverlay(
                                context = context,
                                status = "CALLER_NOT_VERIFIABLE",
                                receiverPhone = receiverPhone,
                                message = buildCallerNotVerifiableMessage(context, receiverPhone),
                                attemptId = attemptId,
                                source = source,
                                sessionId = createdSessionId,
                                callTraceId = callTraceId,
                                callLegId = callLegId
                            )
                        }
                    }
                    // Every SESSION_CREATED/SESSION_ALREADY_EXISTS path ends the flow. No further
                    // report attempts are made once a session exists.
                    return
                }

                else -> {
                    Log.e(TAG, "Unexpected outgoing status=${body?.status} reason=${body?.reason}")
                    // Unknown statuses are retried like the waiting statuses until the attempt
                    // budget runs out.
                    delay(RETRY_DELAY_MS)
                }
            }
        }

        // Reached only when all attempts ended without a decisive status. The caller is then shown
        // as not verifiable.
        Log.e(
            TAG,
            "No session was created after $MAX_ATTEMPTS attempts lastStatus=$lastStatus"
        )
        showCallerStatusOverlay(
            context = context,
            status = "CALLER_NOT_VERIFIABLE",
            receiverPhone = receiverPhone,
            message = buildCallerNotVerifiableMessage(context, receiverPhone),
            attemptId = attemptId,
            source = source,
            callTraceId = callTraceId,
            callLegId = callLegId
        )
    }
}
