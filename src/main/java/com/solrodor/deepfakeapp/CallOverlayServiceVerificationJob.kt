/*
 * Runs the receiver-side verification of an incoming call as a suspend extension on
 * CallOverlayService. It first settles the local user id and enrolled phone number from
 * AuthRepository, falling back to SessionManager and then to a profile fetch whose results are
 * written back before the values are reread. It then reports the call to the backend once a second
 * for about 30 seconds and maps each returned status to an overlay state, a session start with
 * status polling and a watchdog, an impostor escalation, a service stop or a further retry.
 * Session bookkeeping goes through the service's shared maps and flags, which are reset for a
 * session before its lifecycle state is reported.
 */
package com.solrodor.deepfakeapp

import android.util.Log
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.CallEventIncomingRequest
import com.solrodor.deepfakeapp.security.CryptoManager
import com.solrodor.deepfakeapp.session.AuthRepository
import com.solrodor.deepfakeapp.session.SessionManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Most arguments are copied unchanged into the request metadata or client events; callTraceId and
 * callLegId also tag the session runtime registered on success.
 */
internal suspend fun CallOverlayService.verificationJob(
    callerPhone: String,
    communicationChannel: String,
    isConferenceParticipant: Boolean,
    conferenceParticipantName: String?,
    callTraceId: String,
    callLegId: String
) {
    // A single try wraps the whole flow, so a failure at any step, including the network calls,
    // ends in the catch block below and not with the overlay left unchanged.
    try {
        // Without a caller number the report cannot be matched to a caller-side event, so the
        // function records an IGNORED event and returns without showing any overlay.
        if (callerPhone.isBlank()) {
            Log.e(
                "CALL_TEST",
                "Caller phone is blank - suppressing uncorrelatable OTT/transition callback"
            )

            reportCallClientEvent(
                eventType = "NUMBERLESS_OR_OTT_VERIFICATION_SUPPRESSED",
                sessionId = null,
                role = "RECEIVER",
                statusAfter = "IGNORED",
                reason = "NO_RELIABLE_CELLULAR_NUMBER"
            )

            return
        }

        Log.e("CALL_TEST", "Generating key pair if needed")
        // The key pair has to exist before the loop, because getPublicKey below supplies
        // receiver_public_key for every report.
        CryptoManager.generateKeyPairIfNeeded()

        // Both values are vars: each may be replaced by a fallback source and is reread from
        // storage after the recovery block.
        var userId = AuthRepository.getTrustedUserId(applicationContext)
        var receiverPhoneNumber = AuthRepository.getTrustedPhoneNumber(applicationContext)

        Log.e("CALL_TEST", "Trusted identity userId=$userId")
        Log.e("CALL_TEST", "Trusted identity receiverPhone=$receiverPhoneNumber")

        // Only the user id has a local fallback here; a missing phone number can only come from
        // the profile.
        if (userId.isNullOrBlank()) {
            val sessionUserId = SessionManager.getUserId(applicationContext)

            if (!sessionUserId.isNullOrBlank()) {
                userId = sessionUserId

                Log.e(
                    "CALL_TEST",
                    "Recovered trusted user id from SessionManager userId=$userId"
                )

                Log.d(
                    "FLOW",
                    "Recovered trusted user id from SessionManager userId=$userId"
                )
            }
        }

        // The API service is fetched once and reused by the profile call and by every report
        // attempt.
        val api = ApiClient.getApiService(applicationContext)

        // Recovery runs when either value is missing, even if the SessionManager fallback has
        // already filled the user id.
        if (userId.isNullOrBlank() || receiverPhoneNumber.isNullOrBlank()) {
            Log.e(
                "CALL_TEST",
                "Trusted identity incomplete - trying profile recovery userId=$userId receiverPhone=$receiverPhoneNumber"
            )

            Log.e("FLOW", "Trusted identity incomplete - trying profile recovery")

            // A failing token read is logged and treated as no token, so profile recovery is
            // skipped instead of aborting verification.
            val token = try {
                AuthRepository.getToken()
            } catch (e: Exception) {
                Log.e(
                    "CALL_TEST",
                    "Failed reading auth token for profile recovery",
                    e
                )

                Log.e(
                    "FLOW",
                    "Failed reading auth token for profile recovery",
                    e
                )

                null
            }

            // A blank token counts as missing. The token is not passed to getProfile; it only
            // decides whether the call is tried.
            if (!token.isNullOrBlank()) {
                try {
                    val profileResponse = api.getProfile()

                    if (profileResponse.isSuccessful) {
                        // A successful response with a null body leaves both recovered values
                        // null, so nothing is replaced, and the save below still runs when userId
                        // was already known.
                        val profile = profileResponse.body()
                        // Values are trimmed so that whitespace-only fields count as blank and are
                        // ignored.
                        val recoveredUserId = profile?.id?.trim()
                        val recoveredPhone = profile?.phone_number?.trim()

                        // Example: with the user id taken from SessionManager and a profile
                        // without phone_number, the identity is saved with that id, a null phone
                        // and persistFlagsImmediately false.
                        if (!recoveredUserId.isNullOrBlank()) {
                            userId = recoveredUserId
                            // The recovered id is also stored in SessionManager, where the
                            // SessionManager fallback above looks on later calls.
                            SessionManager.saveUserId(applicationContext, recoveredUserId)
                        }

                        if (!recoveredPhone.isNullOrBlank()) {
                            receiverPhoneNumber = recoveredPhone
                        }

                        // The trusted identity is saved only with a user id. The flags are
                        // committed at once only when a phone number is also known, and the key
                        // alias falls back to a fixed default.
                        if (!userId.isNullOrBlank()) {
                            AuthRepository.saveTrustedDeviceIdentity(
                                context = applicationContext,
                                trustedDeviceIdentityId = userId,
                                trustedDeviceToken = null,
                                registeredPhoneNumber = receiverPhoneNumber,
                                keyAlias = AuthRepository.getDeviceKeyAlias(applicationContext)
                                    ?: "verifro_device_key",
                                persistFlagsImmediately = !receiverPhoneNumber.isNullOrBlank()
                            )

                            Log.e(
                                "CALL_TEST",
                                "Recovered trusted identity from profile userId=$userId receiverPhone=$receiverPhoneNumber"
                            )

                            Log.d(
                                "FLOW",
                                "Recovered trusted identity from profile userId=$userId receiverPhone=$receiverPhoneNumber"
                            )
                        } else {
                            // This branch is reached only when neither storage nor the profile
                            // gave a user id.
                            Log.e("CALL_TEST", "Profile recovery returned blank user id")
                            Log.e("FLOW", "Profile recovery returned blank user id")
                        }
                    } else {
                        // The error body is read once into a local, so both log lines show the
                        // same text.
                        val errorBody = profileResponse.errorBody()?.string()

                        Log.e(
                            "CALL_TEST",
                            "Profile recovery failed: ${profileResponse.code()} $errorBody"
                        )

                        Log.e(
                            "FLOW",
                            "Profile recovery failed: ${profileResponse.code()} $errorBody"
                        )
                    }
                } catch (e: Exception) {
                    Log.e("CALL_TEST", "Profile recovery exception", e)
                    Log.e("FLOW", "Profile recovery exception", e)
                }
            } else {
                Log.e(
                    "CALL_TEST",
                    "Skipping profile recovery: missing bearer token in AuthStorage"
                )

                Log.e(
                    "FLOW",
                    "Skipping profile recovery: missing bearer token in AuthStorage"
                )
            }

            // The values are reread from storage instead of kept from the locals, so the rest of
            // the flow uses what AuthRepository actually holds. The elvis fallback applies only to
            // null: a blank trusted id is kept here and then rejected by the check below. The
            // phone number has no fallback at this point.
            userId = AuthRepository.getTrustedUserId(applicationContext)
                ?: SessionManager.getUserId(applicationContext)

            receiverPhoneNumber = AuthRepository.getTrustedPhoneNumber(applicationContext)

            Log.e(
                "CALL_TEST",
                "Trusted identity after recovery attempt userId=$userId receiverPhone=$receiverPhoneNumber"
            )
        }

        // Both checks end in CALLER_NOT_VERIFIABLE without sending any report, since the request
        // below needs both a user id and a receiver phone.
        if (userId.isNullOrBlank()) {
            Log.e("CALL_TEST", "Missing trusted identity user id after recovery")
            Log.e("FLOW", "Missing trusted identity user id after recovery")

            showOverlay("CALLER_NOT_VERIFIABLE")
            return
        }

        if (receiverPhoneNumber.isNullOrBlank()) {
            Log.e("CALL_TEST", "Missing enrolled phone number after recovery")
            Log.e("FLOW", "Missing enrolled phone number after recovery")

            showOverlay("CALLER_NOT_VERIFIABLE")
            return
        }

        // phoneNumber = null; the identity provider reads the first active SIM.
        val identity = DeviceIdentityProvider.getDeviceIdentity(
            context = applicationContext,
            phoneNumber = null
        )

        // The device identity and public key are read once and reused in every attempt; only the
        // timestamp and the metadata change between attempts.
        val deviceId = identity.deviceId
        val publicKey = CryptoManager.getPublicKey()

        Log.e(
            "CALL_TEST",
            "Reporting incoming call caller=$callerPhone receiver=$receiverPhoneNumber user=$userId device=$deviceId"
        )

        Log.d("FLOW", "Reporting incoming call to backend")

        // Elapsed time is measured from here, so the identity recovery above does not count
        // against the 30 000 ms budget.
        val startedAtMs = System.currentTimeMillis()
        val timeoutMs = 30_000L
        var attempt = 0

        while (true) {
            attempt += 1
            val elapsedMs = System.currentTimeMillis() - startedAtMs
            // finalAttempt is decided before the request, so the attempt that starts at or after
            // 30 000 ms is still sent and then ends the loop on any retry status. With
            // near-instant responses and the one second delays, that is about attempt 31.
            val finalAttempt = elapsedMs >= timeoutMs

            Log.e(
                "CALL_TEST",
                "Incoming verification attempt=$attempt caller=$callerPhone receiver=$receiverPhoneNumber user=$userId device=$deviceId"
            )

            Log.d(
                "FLOW",
                "Incoming verification attempt=$attempt caller=$callerPhone receiver=$receiverPhoneNumber user=$userId device=$deviceId"
            )

            val androidId = identity.androidId
            val deviceModel = identity.deviceModel
            val simHash = identity.simHash

            // A fresh timestamp in epoch milliseconds, as a decimal string, is taken for each
            // attempt.
            val timestamp = System.currentTimeMillis().toString()

            // The metadata tells the backend which attempt this is and whether the client will
            // give up after it; final_attempt and proof_wait_finished always carry the same value.
            val metadata = mapOf<String, Any?>(
                "source" to "CallOverlayService",
                "platform" to "android",
                "communication_channel" to communicationChannel,
                "conference_participant" to isConferenceParticipant,
                "participant_display_name" to conferenceParticipantName,
                "phase" to "incoming",
                "attempt" to attempt,
                "call_trace_id" to callTraceId,
                "call_leg_id" to callLegId,
                "verification_elapsed_ms" to elapsedMs,
                "final_attempt" to finalAttempt,
                "proof_wait_finished" to finalAttempt
            )

            val responseSession = api.reportIncomingCall(
                CallEventIncomingRequest(
                    user_id = userId,
                    device_id = deviceId,
                    caller_phone = callerPhone,
                    receiver_phone = receiverPhoneNumber,
                    receiver_public_key = publicKey,
                    android_id = androidId,
                    device_model = deviceModel,
                    sim_hash = simHash,
                    timestamp = timestamp,
                    metadata = metadata
                )
            )

            Log.e(
                "CALL_TEST",
                "Incoming response attempt=$attempt code=${responseSession.code()} success=${responseSession.isSuccessful}"
            )

            // An HTTP failure is reported with its status code and body, then retried after one
            // second; on the final attempt it shows UNKNOWN instead.
            if (!responseSession.isSuccessful) {
                val errorBody = responseSession.errorBody()?.string()

                Log.e(
                    "CALL_TEST",
                    "Incoming call event failed attempt=$attempt: ${responseSession.code()} $errorBody"
                )

                Log.e(
                    "FLOW",
                    "Incoming call event failed attempt=$attempt: ${responseSession.code()} $errorBody"
                )

                reportCallClientEvent(
                    eventType = "INCOMING_EVENT_HTTP_FAILED",
                    sessionId = null,
                    role = "RECEIVER",
                    verificationAttempt = attempt,
                    verificationElapsedMs = elapsedMs,
                    httpStatus = responseSession.code(),
                    errorCode = "HTTP_${responseSession.code()}",
                    errorMessage = errorBody,
                    clientFacts = mapOf(
                        "caller_phone" to callerPhone,
                        "final_attempt" to finalAttempt
                    )
                )

                if (finalAttempt) {
                    showOverlay("UNKNOWN")
                    return
                }

                delay(1_000L)
                continue
            }

            val body = responseSession.body()

            // Trust anchor names are handed over before the status is looked at, so this runs for
            // every successful response, retry statuses included; missing session fields arrive as
            // nulls.
            updateActiveTrustAnchorContactName(
                source = "incoming_response",
                body?.session?.trust_anchor_contact_name,
                body?.session?.receiver_side_trust_anchor_contact_name,
                body?.session?.receiver_trust_anchor_contact_name
            )

            val status = body?.status

            Log.e(
                "CALL_TEST",
                "Incoming result attempt=$attempt status=${body?.status} session=${body?.session?.id} body=$body"
            )

            Log.d("FLOW", "Incoming result attempt=$attempt: $body")

            // The status is upper-cased before matching, so "session_created" selects the same
            // branch as "SESSION_CREATED". A null body or status falls to else and is retried.
            when (body?.status?.uppercase()) {
                "SESSION_CREATED",
                "SESSION_ALREADY_EXISTS" -> {
                    val session = body.session

                    // A session status without a session object is handled like a transient error:
                    // retried, or UNKNOWN on the final attempt.
                    if (session == null) {
                        Log.e(
                            "CALL_TEST",
                            "Session status returned without session body. attempt=$attempt"
                        )

                        Log.e(
                            "FLOW",
                            "Session status returned without session body. attempt=$attempt"
                        )

                        if (finalAttempt) {
                            showOverlay("UNKNOWN")
                            return
                        }

                        delay(1_000L)
                        continue
                    }

                    // The session is registered first. The lines after it reset its heartbeat
                    // failure count, clear earlier impostor escalation for this id and the
                    // service-wide flag, and record a backend signal and a successful poll time of
                    // now.
                    registerSessionRuntime(
                        sessionId = session.id,
                        isOutgoing = false,
                        callTraceId = callTraceId,
                        callLegId = callLegId
                    )

                    sessionHeartbeatFailures[session.id] = 0
                    sessionImpostorEscalated.remove(session.id)
                    impostorEscalated = false
                    markBackendSignal(session.id)
                    sessionLastSuccessfulStatusPollAt[session.id] = System.currentTimeMillis()
                    // The lifecycle report uses the current call state, or RINGING when none is
                    // known yet, and lists every other active session as extra ids.
                    reportLifecycleState(
                        sessionId = session.id,
                        state = activeCallState ?: "RINGING",
                        extraSessionIds = activeSessionIds.filterNot { it == session.id }
                    )

                    Log.e(
                        "CALL_TEST",
                        "Receiver-side mutual authentication started session=${session.id} attempt=$attempt"
                    )

                    Log.d(
                        "FLOW",
                        "Receiver-side session created; submitting receiver proof. session=${session.id} attempt=$attempt"
                    )

                    // VERIFYING is shown before the risk check and proof submission, so the user
                    // sees progress while they run.
                    showOverlay("VERIFYING")

                    // The risk check runs both before and after proof submission; a false result
                    // at either point ends the job without starting polling or the watchdog.
                    if (!handleRiskAwareSession(session)) {
                        return
                    }

                    val receiverProofAccepted = submitReceiverProofForSession(
                        sessionId = session.id,
                        challenge = session.challenge,
                        challengeNonce = session.challenge_nonce
                    )

                    // A proof that is not accepted does not fail the call: the overlay stays
                    // VERIFYING and polling plus the watchdog wait for the backend's final status.
                    // The second risk check is skipped on this path.
                    if (!receiverProofAccepted) {
                        Log.e(
                            "CALL_TEST",
                            "Receiver proof was not accepted yet for session=${session.id}; keeping VERIFYING and waiting for the server final decision"
                        )

                        reportCallClientEvent(
                            eventType = "RECEIVER_PROOF_NOT_ACCEPTED_LOCALLY",
                            sessionId = session.id,
                            role = "RECEIVER",
                            statusAfter = "VERIFYING",
                            reason = "WAITING_FOR_SERVER_FINAL_DECISION"
                        )

                        showOverlay("VERIFYING")
                        startStatusPolling(session.id)
                        startWatchdog(session.id)
                        return
                    }

                    if (!handleRiskAwareSession(session)) {
                        return
                    }

                    startStatusPolling(session.id)
                    startWatchdog(session.id)
                    return
                }

                "WAITING_FOR_COUNTERPART_EVENT",
                "WAITING_FOR_REGISTERED_CALLER_PROOF" -> {
                    // Both waiting statuses show VERIFYING and report an event on every pass,
                    // including the pass that then stops.
                    Log.e(
                        "CALL_TEST",
                        "Waiting for caller-side outgoing event. attempt=$attempt status=${body?.status} reason=${body?.reason}"
                    )

                    Log.d(
                        "FLOW",
                        "Waiting for caller-side outgoing event. attempt=$attempt"
                    )

                    showOverlay("VERIFYING")

                    reportCallClientEvent(
                        eventType = "WAITING_FOR_CALLER_PROOF",
                        sessionId = null,
                        role = "RECEIVER",
                        statusAfter = body.status,
                        reason = body.reason,
                        verificationAttempt = attempt,
                        verificationElapsedMs = elapsedMs,
                        clientFacts = mapOf(
                            "final_attempt" to finalAttempt,
                            "caller_phone" to callerPhone,
                            "presentation_session_id" to body.session?.id
                        )
                    )

                    // Keep polling unless this is the final attempt or the counterpart event
                    // has been missing for at least 4 seconds.
                    val shouldStopNow = finalAttempt ||
                            (status.equals("WAITING_FOR_COUNTERPART_EVENT", ignoreCase = true) && elapsedMs >= 4_000L)
                    // Example: WAITING_FOR_COUNTERPART_EVENT at 4 200 ms elapsed stops now, while
                    // WAITING_FOR_REGISTERED_CALLER_PROOF with the same numbers waits one second
                    // and retries until the final attempt.
                    if (!shouldStopNow) {
                        delay(1_000L)
                        continue
                    }

                    Log.e(
                        "CALL_TEST",
                        "Incoming verification ended without session. lastStatus=$status"
                    )

                    Log.e(
                        "FLOW",
                        "Incoming verification ended without session. lastStatus=$status"
                    )

                    // Only a registered-caller proof timeout gets this extra event, recorded as
                    // ORANGE with red escalation disallowed; the counterpart-missing case goes
                    // straight to the overlay.
                    if (status.equals("WAITING_FOR_REGISTERED_CALLER_PROOF", ignoreCase = true)) {
                        Log.e(
                            "CALL_TEST",
                            "Registered caller proof was not received within 30 seconds. Showing ORANGE, not an impostor warning."
                        )

                        // The elapsed time is recomputed here instead of using elapsedMs, so it
                        // includes the duration of the last request.
                        reportCallClientEvent(
                            eventType = "REGISTERED_CALLER_PROOF_TIMEOUT_LOCAL",
                            sessionId = null,
                            role = "RECEIVER",
                            resultCode = "ORANGE",
                            statusAfter = "CALLER_NOT_VERIFIABLE",
                            reason = "REGISTERED_ACTIVE_CALLER_PROOF_TIMEOUT",
                            verificationElapsedMs = System.currentTimeMillis() - startedAtMs,
                            clientFacts = mapOf(
                                "caller_phone" to callerPhone,
                                "red_escalation_allowed" to false
                            )
                        )
                    }

                    showOverlay("CALLER_NOT_VERIFIABLE")
                    return
                }

                "CONTACT_NOT_VERIFIABLE",
                "CALLER_NOT_VERIFIABLE" -> {
                    // The overlay is given explicit message and voice text from the two build
                    // helpers, not only the code.
                    showOverlay(
                        overlayCode = "CALLER_NOT_VERIFIABLE",
                        overlayMessage = buildNonVerifiableMessage(),
                        overlayVoiceMessage = buildNonVerifiableVoiceMessage()
                    )

                    return
                }

                "CALLER_DEVICE_MISMATCH",
                "IMPOSTOR",
                "DEVICE_MISMATCH" -> {
                    // The escalation reason joins status and reason; a null reason appears as the
                    // text null, e.g. INCOMING_STATUS_IMPOSTOR_null.
                    Log.e(
                        "CALL_TEST",
                        "Incoming call marked as cryptographic attack status=${body.status} reason=${body.reason}"
                    )

                    escalateImpostor("INCOMING_STATUS_${body.status}_${body.reason}")
                    return
                }

                "REGISTERED_NOT_TRUSTED_CONTACT" -> {
                    showOverlay("REGISTERED_NOT_TRUSTED_CONTACT")
                    return
                }

                "RECEIVER_NOT_VERIFIABLE" -> {
                    // No receiver overlay is shown. The service stops only when no other session
                    // is active; otherwise the function returns and leaves the service running for
                    // those sessions.
                    Log.e(
                        "CALL_TEST",
                        "Receiver is not verifiable/active. Suppressing receiver-side UI and stopping service. reason=${body.reason}"
                    )

                    Log.e(
                        "FLOW",
                        "Receiver not verifiable/active; no receiver-side overlay"
                    )

                    if (activeSessionIds.isEmpty()) {
                        stopSelf()
                    }

                    return
                }

                "REJECTED_NOT_TRUSTED_CONTACT",
                "NOT_VERIFICATION_REQUIRED" -> {
                    // A null reason becomes an empty string and so goes to the caller-side overlay
                    // below. The match is a substring test, so any reason containing RECEIVER, in
                    // any case, suppresses the overlay.
                    val reasonUpper = (body.reason ?: "").uppercase()

                    if (reasonUpper.contains("RECEIVER")) {
                        Log.e(
                            "CALL_TEST",
                            "Receiver-side NOT_VERIFICATION_REQUIRED suppressed. reason=${body.reason}"
                        )

                        Log.e(
                            "FLOW",
                            "Receiver-side not active/verifiable; no receiver-side overlay"
                        )

                        if (activeSessionIds.isEmpty()) {
                            stopSelf()
                        }

                        return
                    }

                    showOverlay(
                        overlayCode = "CALLER_NOT_VERIFIABLE",
                        overlayMessage = buildNonVerifiableMessage(),
                        overlayVoiceMessage = buildNonVerifiableVoiceMessage()
                    )

                    return
                }

                "RECEIVER_DEVICE_MISMATCH",
                "RECEIVER_SIGNATURE_REJECTED",
                "SIGNATURE_REJECTED" -> {
                    Log.e(
                        "CALL_TEST",
                        "Incoming call marked as cryptographic attack status=${body.status} reason=${body.reason}"
                    )

                    escalateImpostor("INCOMING_STATUS_${body.status}_${body.reason}")
                    return
                }

                "DEVICE_REENROLLMENT_REQUIRED",
                "RE_ENROLLMENT_REQUIRED" -> {
                    // A request id is kept only if it is non-blank after trimming.
                    val reenrollmentRequestId = body.reenrollment_request_id
                        ?.trim()
                        ?.takeIf { it.isNotBlank() }
                    // Comparing with true maps both null and false to false.
                    val reenrollmentNotificationDue = body.reenrollment_notification_due == true
                    Log.e(
                        "REENROLLMENT",
                        "Receiver/local device re-enrollment required status=${body.status} reason=${body.reason} requestPresent=${reenrollmentRequestId != null} notificationDue=$reenrollmentNotificationDue. Keeping the call result ORANGE because the local receiver identity is not yet trusted; the caller is not accused."
                    )
                    // A notification is posted only when the server marks it due and supplies a
                    // request id; due without an id is only logged.
                    if (reenrollmentNotificationDue && reenrollmentRequestId != null) {
                        RestoreReenrollmentManager.postDeviceReenrollmentRequiredNotification(
                            applicationContext,
                            reenrollmentRequestId
                        )
                    } else if (reenrollmentNotificationDue) {
                        Log.w(
                            "REENROLLMENT",
                            "Server marked Android re-enrollment notification due but did not return a request id."
                        )
                    }

                    // The overlay uses the CALLER_NOT_VERIFIABLE code with fixed message and voice
                    // text, not an impostor state.
                    showOverlay(
                        overlayCode = "CALLER_NOT_VERIFIABLE",
                        overlayMessage = "לא ניתן לאמת את השיחה כרגע. במכשיר זה נדרשת הפעלה מחדש של וריפרו",
                        overlayVoiceMessage = "לא ניתן לאמת את השיחה כרגע. במכשיר זה נדרשת הפעלה מחדש של וריפרו"
                    )

                    return
                }

                else -> {
                    // Unknown statuses are retried like transient failures and end in UNKNOWN on
                    // the final attempt.
                    Log.e(
                        "CALL_TEST",
                        "Unexpected incoming status attempt=$attempt status=${body?.status} reason=${body?.reason}"
                    )

                    Log.e(
                        "FLOW",
                        "Unexpected incoming status attempt=$attempt status=${body?.status}"
                    )

                    if (finalAttempt) {
                        showOverlay("UNKNOWN")
                        return
                    }

                    delay(1_000L)
                    continue
                }
            }
        }
    } catch (e: Exception) {
        // Cancellation returns without calling showOverlay, so the overlay keeps its current
        // state. The event is tagged with the service's activeSessionId, not with a session held
        // in this function's locals.
        if (e is CancellationException) {
            Log.e("CALL_TEST", "verifyIncomingCall cancelled - ignoring overlay update")
            Log.e("FLOW", "verifyIncomingCall cancelled")

            reportCallClientEvent(
                eventType = "INCOMING_VERIFICATION_COROUTINE_CANCELLED",
                sessionId = activeSessionId,
                role = "RECEIVER",
                statusAfter = "CANCELLED",
                reason = "COROUTINE_CANCELLED"
            )

            return
        }

        // Any other exception is reported with its class simple name and message, then the overlay
        // shows UNKNOWN.
        Log.e("CALL_TEST", "verifyIncomingCall failed: ${e.message}", e)
        Log.e("FLOW", "verifyIncomingCall failed", e)

        reportCallClientEvent(
            eventType = "INCOMING_VERIFICATION_EXCEPTION",
            sessionId = activeSessionId,
            role = "RECEIVER",
            statusAfter = "FAILED",
            reason = "CLIENT_EXCEPTION",
            errorCode = e::class.java.simpleName,
            errorMessage = e.message
        )

        showOverlay("UNKNOWN")
    }
}
