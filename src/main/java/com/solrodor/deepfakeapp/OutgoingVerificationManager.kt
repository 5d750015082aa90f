/*
 * Drives the caller side of verifying an outgoing call. It registers an attempt, keeps a
 * foreground service alive for cellular calls, reports the outgoing leg until the server creates a
 * session, signs and submits the caller proof, may poll for the final decision, and shows the
 * result as an overlay through CallOverlayService intents. startOutgoingVerificationFlow launches
 * startOutgoingVerificationFlowBlocking on sharedScope, which runs handleOutgoingCall and then
 * stops the keep-alive. Diagnostic client events and shadow attestation run as separate
 * fire-and-forget coroutines on the same scope. The source string picks the channel: messenger
 * names route overlays, heartbeats and lifecycle reports to the OTT side, and any other source
 * counts as cellular.
 */
package com.solrodor.deepfakeapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.util.Log
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.AttestationChallengeRequest
import com.solrodor.deepfakeapp.network.AttestationVerifyRequest
import com.solrodor.deepfakeapp.network.CallEventOutgoingRequest
import com.solrodor.deepfakeapp.network.CallProofRequest
import com.solrodor.deepfakeapp.network.UnknownDeviceActionContextRequest
import com.solrodor.deepfakeapp.security.CryptoManager
import com.solrodor.deepfakeapp.security.PlayIntegrityManager
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val ACTION_OUTGOING_VERIFICATION_KEEP_ALIVE_START = "com.solrodor.deepfakeapp.action.OUTGOING_VERIFICATION_KEEP_ALIVE_START"
private const val ACTION_OUTGOING_VERIFICATION_KEEP_ALIVE_STOP = "com.solrodor.deepfakeapp.action.OUTGOING_VERIFICATION_KEEP_ALIVE_STOP"
private const val ACTION_SHOW_DIRECT_STATUS = "com.solrodor.deepfakeapp.action.SHOW_DIRECT_STATUS"
private const val ATTESTATION_SHADOW_TIMEOUT_MS = 5000L
private const val EXTRA_OUTGOING_VERIFICATION_KEEP_ALIVE_TOKEN = "verification_keep_alive_token"
private const val OUTGOING_CALL_EVENT_SIGNATURE_VERSION = "OUTGOING_CALL_EVENT_V1"
private const val OUTGOING_PROOF_SUBMIT_MAX_ATTEMPTS = 3
private const val OUTGOING_PROOF_SUBMIT_RETRY_DELAY_MS = 750L
private const val OUTGOING_PROOF_WAIT_DELAY_MS = 1000L
private const val OUTGOING_PROOF_WAIT_MAX_ATTEMPTS = 32
private const val OUTGOING_SESSION_MAX_ATTEMPTS = 12
private const val OUTGOING_SESSION_RETRY_DELAY_MS = 750L


// This file shows the OutgoingVerificationManager object: the start, join and stop paths for
// outgoing verification flows, their keep-alive service intents, and re-enrollment handling for outgoing calls.
// Members used by the start paths and declared further down:
//   private fun buildCallerNotVerifiableMessage(context: Context, receiverPhone: String): String
//   private fun showCallerStatusOverlay(context: Context, status: String, receiverPhone: String, message: String?,
//       attemptId: Long?, source: String, sessionId: String?, callTraceId: String?, callLegId: String?,
//       actionLabel: String?, actionUri: String?)
//     (attemptId, the three ids and the two action parameters have default values)
//   private fun communicationChannelFromSource(source: String): String
//   private fun activeSessionIdsForSource(source: String): Set<String>
//   private fun normalizePhone(phone: String): String

object OutgoingVerificationManager {

    /**
     * SupervisorJob keeps one failing child, such as an event report, an attestation or a whole
     * verification flow, from cancelling its siblings or the scope. Dispatchers.IO suits the
     * network and contacts work done here. Nothing in this object cancels the scope, so launched
     * work can outlive the component that started it. That is why the context is reduced to the
     * application context before launching.
     */
    private val sharedScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Explicit global stop of every active outgoing heartbeat.
     */
    fun stopAllOutgoingHeartbeats() {
        // The active session ids are logged before the stop so the log shows which sessions the
        // global stop ended.
        Log.e(
            "CALL_REDIRECTION_HEARTBEAT",
            "Explicit global outgoing heartbeat stop requested activeSessions=${VeriFroHeartbeatManager.activeSessionIds()}"
        )
        // The fixed reason string marks this manager as the origin of the stop.
        VeriFroHeartbeatManager.stopAll("OUTGOING_MANAGER_GLOBAL_STOP")
    }

    // Alias of stopAllOutgoingHeartbeats().
    fun stopAllRedirectionHeartbeats() {
        stopAllOutgoingHeartbeats()
    }


    /**
     * This always goes to VeriFroHeartbeatManager, whatever channel the session belongs to. Unlike
     * the global stop, it neither logs nor touches any other session.
     */
    fun stopOutgoingHeartbeat(sessionId: String, reason: String) {
        VeriFroHeartbeatManager.stopHeartbeat(sessionId, reason)
    }

    /**
     * This only logs the channel and the sessions still active on it. No session is stopped, so a
     * new outgoing leg runs alongside calls that are already verified.
     */
    private fun preserveExistingSessionsForNewOutgoingCall(source: String) {
        val channel = communicationChannelFromSource(source)
        val active = activeSessionIdsForSource(source)

        Log.e(
            "CALL_REDIRECTION",
            "Starting a new outgoing leg without stopping existing verified sessions channel=$channel activeSessions=$active"
        )
    }


    /**
     * The status is compared in upper case, and a null status becomes empty and gives false. For
     * example, "re_enrollment_required" gives true, and so does "device_reenrollment_required".
     * "REENROLLMENT_REQUIRED" gives false, because it matches neither spelling.
     */
    private fun isDeviceReenrollmentRequiredStatus(status: String?): Boolean {
        val normalized = status.orEmpty().uppercase()
        return normalized == "DEVICE_REENROLLMENT_REQUIRED" ||
            normalized == "RE_ENROLLMENT_REQUIRED"
    }

    /**
     * This writes no state and has no visible effect. It only logs status, reason and source, so
     * calling it again changes nothing.
     */
    private fun markReenrollmentRequiredFromOutgoing(
        status: String?,
        reason: String?,
        source: String?
    ) {
        Log.e(
            "REENROLLMENT",
            "Outgoing call flow reported re-enrollment required status=$status reason=$reason source=$source. No local popup state is written; user action is handled only through the dedicated Android notification/email flow."
        )
    }

    /**
     * Re-enrollment is shown as an ordinary not-verifiable result. The reason and both email flags
     * only reach the log. The overlay always gets CALLER_NOT_VERIFIABLE with the default message,
     * and no session, trace or leg ids.
     */
    private fun showCallerReenrollmentRequiredOverlay(
        context: Context,
        receiverPhone: String,
        reason: String?,
        attemptId: Long?,
        source: String,
        emailSent: Boolean? = null,
        emailRecentlySent: Boolean? = null
    ) {
        Log.e(
            "REENROLLMENT",
            "Re-enrollment call result shown as normal NOT_VERIFIABLE/ORANGE reason=$reason source=$source emailSent=$emailSent emailRecentlySent=$emailRecentlySent"
        )
        showCallerStatusOverlay(
            context = context,
            status = "CALLER_NOT_VERIFIABLE",
            receiverPhone = receiverPhone,
            message = buildCallerNotVerifiableMessage(context, receiverPhone),
            attemptId = attemptId,
            source = source
        )
    }

    /**
     * If an outgoing flow for the same normalized receiver already exists, join it
     * instead of creating a second attempt.
     */
    fun joinExistingOutgoingVerificationFlow(
        receiverPhone: String,
        source: String
    ): Boolean {
        // Matching works on the normalized number, so "+972 50 123 4567" and "050-123-4567" both
        // become "0501234567" and find the same attempt.
        val normalized = normalizePhone(receiverPhone)
        if (normalized.isBlank()) {
            Log.e("CALL_REDIRECTION", "joinExistingOutgoingVerificationFlow aborted: blank receiver phone source=$source")
            return false
        }

        // A null token means no flow was joined. In that case nothing is launched and no outgoing
        // leg is created. On a hit this method starts nothing either: the flow that is already
        // running carries on, and true only tells the caller not to start another.
        val token = OutgoingVerificationAttemptState.joinExisting(normalized, source)
        if (token == null) {
            Log.e(
                "CALL_REDIRECTION",
                "joinExistingOutgoingVerificationFlow miss source=$source receiverPhone=$receiverPhone normalized=$normalized; no outgoing leg created"
            )
            return false
        }

        Log.e(
            "CALL_REDIRECTION",
            "joinExistingOutgoingVerificationFlow joined source=$source channel=${token.channel} receiverPhone=$receiverPhone normalized=$normalized attemptId=${token.id} trace=${token.traceId} leg=${token.legId}"
        )
        return true
    }

    /**
     * Returns at once. Attempt registration and the keep-alive start run on the caller's thread,
     * and the network pipeline runs on sharedScope. The trace and leg overrides are passed
     * unchanged to beginOrJoin.
     */
    fun startOutgoingVerificationFlow(
        context: Context,
        receiverPhone: String,
        source: String,
        outgoingPhoneAccountNumber: String? = null,
        callTraceIdOverride: String? = null,
        callLegIdOverride: String? = null
    ) {
        // The application context is kept because both the launched pipeline and the keep-alive
        // intents can outlive the context that was passed in.
        val appContext = context.applicationContext
        val normalized = normalizePhone(receiverPhone)

        // A number with no digits normalizes to an empty string. For example, "unknown" or
        // "Private" ends here before any attempt is registered or any service is started.
        if (normalized.isBlank()) {
            Log.e("CALL_REDIRECTION", "startOutgoingVerificationFlow aborted: blank receiver phone")
            return
        }

        // The returned token carries the attempt id, channel, trace id and leg id used for the
        // rest of the flow. token.isNew tells whether this call created the attempt or joined one.
        val token = OutgoingVerificationAttemptState.beginOrJoin(
            normalized,
            source,
            callTraceIdOverride,
            callLegIdOverride
        )
        val attemptId = token.id

        Log.e(
            "CALL_REDIRECTION",
            "startOutgoingVerificationFlow source=$source channel=${token.channel} receiverPhone=$receiverPhone normalized=$normalized attemptId=$attemptId isNew=${token.isNew} trace=${token.traceId} leg=${token.legId}"
        )

        // Only a newly created attempt goes on to start the keep-alive and launch the pipeline. A
        // joined one returns here, so repeated start requests for one dial cannot start a second
        // pipeline or a second keep-alive.
        if (!token.isNew) {
            Log.e("CALL_REDIRECTION", "Suppress duplicate outgoing flow source=$source receiverPhone=$normalized attemptId=$attemptId")
            return
        }

        // This is reached only for new attempts. It logs the sessions already active on the
        // channel and stops none of them.
        preserveExistingSessionsForNewOutgoingCall(source)

        // Keep-alive is only started for the cellular channel; null when it was not started.
        val keepAliveToken = startOutgoingVerificationKeepAlive(
            context = appContext,
            attemptId = attemptId,
            receiverPhone = normalized,
            source = source,
            callTraceId = token.traceId,
            callLegId = token.legId
        )

        // The verification pipeline runs on the shared IO scope.
        sharedScope.launch {
            // The keep-alive token goes to the launched flow, whose finally block stops the
            // keep-alive with the same token and ids. Because the keep-alive starts before the
            // launch, it already exists when the first network call goes out.
            startOutgoingVerificationFlowBlocking(
                appContext = appContext,
                normalizedReceiverPhone = normalized,
                source = source,
                attemptId = attemptId,
                attemptToken = token,
                outgoingPhoneAccountNumber = outgoingPhoneAccountNumber,
                verificationKeepAliveToken = keepAliveToken
            )
        }
    }


    /**
     * Returns the token only after the service start call returned without throwing. A null return
     * tells the flow that there is nothing to stop later.
     */
    private fun startOutgoingVerificationKeepAlive(
        context: Context,
        attemptId: Long,
        receiverPhone: String,
        source: String,
        callTraceId: String?,
        callLegId: String?
    ): String? {
        val channel = communicationChannelFromSource(source)

        // Non-cellular (OTT) channels leave the keep-alive to the NotificationListenerService.
        if (channel != "CELLULAR") {
            Log.e(
                "VERIFRO_OTT",
                "OTT outgoing verification keep-alive remains owned by NotificationListenerService channel=$channel attemptId=$attemptId receiver=$receiverPhone trace=$callTraceId leg=$callLegId"
            )
            return null
        }
        // Token scoped to the outgoing direction, attempt and call leg.
        val token = "outgoing:$attemptId:$callLegId"
        // For example, attempt 7 on leg L1 gives the token "outgoing:7:L1". The matching STOP
        // intent in stopOutgoingVerificationKeepAlive carries the same token string and the same
        // ids.
        val intent = Intent(context, CallOverlayService::class.java).apply {
            action = "com.solrodor.deepfakeapp.action.OUTGOING_VERIFICATION_KEEP_ALIVE_START"
            putExtra("verification_keep_alive_token", token)
            putExtra("phone_number", receiverPhone)
            putExtra("call_direction", "outgoing")
            putExtra("call_trace_id", callTraceId)
            putExtra("call_leg_id", callLegId)
        }
        return try {
            // From Android O on, a service started while the app may be in the background has to
            // go through startForegroundService, and the service must then call startForeground
            // itself shortly afterwards. Older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
            Log.e("CALL_REDIRECTION", "Outgoing verification keep-alive requested START token=$token attemptId=$attemptId receiver=$receiverPhone trace=$callTraceId leg=$callLegId")
            token
        } catch (e: Exception) {
            // Any failure to start the service is logged and gives null, so no STOP is sent later
            // for this attempt.
            Log.e("CALL_REDIRECTION", "Unable to start outgoing verification keep-alive attemptId=$attemptId receiver=$receiverPhone", e)
            null
        }
    }

    /**
     * Called from the finally block of startOutgoingVerificationFlowBlocking. The STOP reaches
     * CallOverlayService as another start command carrying the same token, number, direction and
     * ids as the START intent.
     */
    fun stopOutgoingVerificationKeepAlive(
        context: Context,
        keepAliveToken: String?,
        attemptId: Long,
        receiverPhone: String,
        callTraceId: String?,
        callLegId: String?
    ) {
        // A null or blank token means no keep-alive was started for this attempt, so no intent is
        // sent.
        val token = keepAliveToken?.takeIf { it.isNotBlank() } ?: return
        val intent = Intent(context, CallOverlayService::class.java).apply {
            action = "com.solrodor.deepfakeapp.action.OUTGOING_VERIFICATION_KEEP_ALIVE_STOP"
            putExtra("verification_keep_alive_token", token)
            putExtra("phone_number", receiverPhone)
            putExtra("call_direction", "outgoing")
            putExtra("call_trace_id", callTraceId)
            putExtra("call_leg_id", callLegId)
        }
        try {
            // This uses the same version split as the START, so on O and later the STOP also goes
            // through startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
            Log.e("CALL_REDIRECTION", "Outgoing verification keep-alive requested STOP token=$token attemptId=$attemptId receiver=$receiverPhone trace=$callTraceId leg=$callLegId")
        } catch (e: Exception) {
            Log.e("CALL_REDIRECTION", "Unable to stop outgoing verification keep-alive token=$token attemptId=$attemptId receiver=$receiverPhone", e)
        }
    }


    private const val TAG = "CALL_REDIRECTION"

    /**
     * The outgoing leg is reported at most 12 times. Each failed, waiting or unknown reply waits
     * 750 ms, so when replies arrive instantly the loop spends about 12 × 750 = 9000 ms before it
     * gives up.
     */
    private const val MAX_ATTEMPTS = 12

    private const val RETRY_DELAY_MS = 750L

    /**
     * Outcome of polling the session after the proof was sent. handleOutgoingCall maps each value
     * to an overlay. A poll that runs out without a terminal answer also ends as NON_VERIFIABLE.
     */
    private enum class SessionVerificationWaitResult {
        VERIFIED,
        PARTIALLY_VERIFIED,
        NON_VERIFIABLE,
        CRYPTOGRAPHIC_FAILURE,
        REENROLLMENT_REQUIRED
    }

    /**
     * Runs the whole caller pipeline on the current coroutine. It returns once an overlay has been
     * requested, once the attempt is no longer current, or when the report loop runs out. The
     * steps are: make sure keys exist, sign a canonical outgoing-call event once, report the leg
     * until the server gives a decisive status, then, for a created session, submit the caller
     * proof and possibly poll for the final decision.
     */
    suspend fun handleOutgoingCall(
        context: Context,
        receiverPhone: String,
        source: String,
        attemptId: Long,
        callTraceId: String,
        callLegId: String,
        outgoingPhoneAccountNumber: String? = null
    ) {
        Log.e(TAG, "handleOutgoingCall START receiverPhone=$receiverPhone attemptId=$attemptId source=$source trace=$callTraceId leg=$callLegId sdk=${Build.VERSION.SDK_INT}")

        // Makes sure a key pair exists before getPublicKey and signData below use it.
        CryptoManager.generateKeyPairIfNeeded()

        val apiService = ApiClient.getApiService(context)

        val deviceIdentity = DeviceIdentityProvider.getDeviceIdentity(context, null)
        val deviceId = deviceIdentity.deviceId

        val publicKeyBase64 = CryptoManager.getPublicKey()
        // One timestamp is signed and sent as outgoing_event_signed_at on every attempt. The
        // signed payload therefore matches what each retry sends, even though each request also
        // carries its own fresh client timestamp.
        val outgoingRequestedAt = System.currentTimeMillis().toString()

        // A signing failure does not stop the call. The signature becomes null and every report
        // goes out with a null outgoing_event_signature.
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
            throw cancel
        } catch (e: Exception) {
            Log.e(
                TAG,
                "Outgoing call-event signature generation failed attemptId=$attemptId receiver=$receiverPhone trace=$callTraceId leg=$callLegId",
                e
            )
            null
        }

        // reportClientEvent only launches a coroutine, so this event never delays the reports
        // below and its failures never reach this flow.
        reportClientEvent(
            context = context,
            deviceId = deviceId,
            eventType = "OUTGOING_CALL_LEG_STARTED",
            sessionId = null,
            callTraceId = callTraceId,
            callLegId = callLegId,
            callState = "DIALING",
            status = "STARTED",
            reason = "INDEPENDENT_CALL_LEG",
            metadata = mapOf(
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
        // Holds the last status the server sent, for the give-up log after the loop.
        var lastStatus: String? = null

        // Report the outgoing leg until the server answers with a decisive status.
        repeat(MAX_ATTEMPTS) { index ->
            if (!OutgoingVerificationAttemptState.isCurrent(attemptId, receiverPhone, source)) {
                // This is checked at the start of each round. Once the attempt is no longer
                // current for this number and source, the flow ends without an overlay, so an old
                // result cannot replace what the current attempt shows.
                Log.e(TAG, "Stopping stale outgoing flow attemptId=$attemptId receiverPhone=$receiverPhone source=$source")
                return
            }

            // attempt counts from 1 for the logs and the request metadata, while index counts from
            // 0.
            val attempt = index + 1

            val response = try {
                // The arguments are positional, so reordering them would send values in the wrong
                // fields without any error. A new client timestamp is taken on every attempt,
                // while the signed timestamp and signature stay the same.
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
                // Cancellation is rethrown before the generic catch, so a cancelled flow stops
                // instead of being counted as a network error and retried.
                throw cancel
            } catch (e: Exception) {
                Log.e(TAG, "Outgoing report exception attempt=$attempt receiver=$receiverPhone", e)
                reportClientEvent(
                    context = context,
                    deviceId = deviceId,
                    eventType = "OUTGOING_REPORT_EXCEPTION",
                    sessionId = null,
                    callTraceId = callTraceId,
                    callLegId = callLegId,
                    callState = "DIALING",
                    status = "FAILED",
                    reason = "NETWORK_OR_CLIENT_EXCEPTION",
                    attempt = attempt,
                    errorCode = e.javaClass.simpleName,
                    errorMessage = e.message,
                    metadata = mapOf("source" to source)
                )
                // return@repeat ends only this round. The loop goes on to the next attempt after
                // the delay, or falls through to the give-up overlay after round 12.
                delay(RETRY_DELAY_MS)
                return@repeat
            }

            // An HTTP error is handled like an exception: it is logged with the redacted body,
            // reported as a client event, and retried after the same delay.
            if (!response.isSuccessful) {
                val errorBody = response.errorBody()?.string()
                val safeError = safeError(errorBody)

                Log.e(
                    TAG,
                    "Outgoing report failed attempt=$attempt: ${response.code()} $safeError"
                )
                reportClientEvent(
                    context = context,
                    deviceId = deviceId,
                    eventType = "OUTGOING_REPORT_HTTP_FAILED",
                    sessionId = null,
                    callTraceId = callTraceId,
                    callLegId = callLegId,
                    callState = "DIALING",
                    status = "FAILED",
                    reason = "HTTP_ERROR",
                    attempt = attempt,
                    httpStatus = response.code(),
                    errorMessage = safeError,
                    metadata = mapOf("source" to source)
                )

                delay(RETRY_DELAY_MS)
                return@repeat
            }

            // A successful response with a null body leaves status null. The when below then takes
            // its else branch and retries.
            val body = response.body()
            val status = body?.status
            val sessionId = body?.session?.id

            lastStatus = body?.status

            Log.e(
                TAG,
                "Outgoing report attempt=$attempt status=$status reason=${body?.reason} session=$sessionId"
            )

            // Statuses are upper-cased with Locale.US, so "session_created" also matches. The
            // waiting statuses and unknown ones retry. Every other branch returns and ends the
            // flow, in most cases after requesting an overlay.
            when (body?.status?.uppercase(Locale.US)) {
                "WAITING_FOR_COUNTERPART_EVENT",
                "WAITING_FOR_REGISTERED_CALLER_PROOF",
                "WAITING_FOR_REGISTERED_RECEIVER_EVENT" -> {
                    // The server is still waiting for the other side. The loop sleeps and reports
                    // again, and each of these rounds counts against the 12 attempts.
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
                    // Timeout and expiry statuses end in the orange not-verifiable overlay, not
                    // the red one. The session id is passed along when the body contains a
                    // session.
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
                    // Device, signature and replay rejections end in the red IMPOSTOR overlay. The
                    // overlay request goes out before the unknown-device lookup, whose pauses add
                    // up to 1.3 s.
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
                    // This call is awaited because it is a suspend function, so the flow returns
                    // only after the lookup finishes or gives up. The lookup's own failures are
                    // logged inside it and do not reach this flow.
                    maybePostUnknownDeviceActionNotification(context, deviceId)
                    return
                }

                "CONTACT_NOT_VERIFIABLE",
                "REGISTERED_NOT_TRUSTED_CONTACT",
                "RECEIVER_NOT_VERIFIABLE",
                "CALLER_NOT_VERIFIABLE",
                "NOT_VERIFICATION_REQUIRED" -> {
                    // Not-verifiable statuses share the orange overlay of the timeout branch, but
                    // here no session id is passed.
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
                    // The partial result from the report stage is shown without a session id and
                    // without submitting a proof.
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
                    // The notification is posted only when the server says one is due and sends a
                    // non-blank request id. The overlay below is shown in every case.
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
                    // This only logs. The overlay on the next call is the only visible effect of
                    // this branch.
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
                    // This is the only branch that passes an action label and an action URI. The
                    // overlay intent carries both as extras.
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
                    // SESSION_ALREADY_EXISTS takes the same path as a new session, so the proof is
                    // signed and submitted again for that session. A null session ends the flow
                    // with no overlay.
                    val session = body?.session
                    if (session == null) {
                        Log.e(TAG, "Session status returned without session body")
                        return
                    }
                    val createdSessionId = session.id
                    // This runs before the challenge check, so a matching WhatsApp runtime is
                    // linked to the session even when the proof cannot be signed.
                    attachWhatsAppSessionToRuntimeIfCorrelated(source, createdSessionId, callTraceId, callLegId)

                    val challenge = session.challenge
                    val challengeNonce = session.challenge_nonce
                    // Challenge and nonce both go into the signed payload. If either is null or
                    // blank, the problem is reported and the flow returns with no overlay.
                    if (challenge.isNullOrBlank() || challengeNonce.isNullOrBlank()) {
                        Log.e(TAG, "Session $createdSessionId missing challenge or nonce. Cannot sign proof.")
                        reportClientEvent(
                            context = context,
                            deviceId = deviceId,
                            eventType = "CALLER_PROOF_INPUT_MISSING",
                            sessionId = createdSessionId,
                            callTraceId = callTraceId,
                            callLegId = callLegId,
                            callState = "DIALING",
                            status = "FAILED",
                            reason = "MISSING_CHALLENGE_OR_NONCE",
                            metadata = mapOf("source" to source)
                        )
                        return
                    }

                    // Sessions already verified on this source are moved to call waiting for the new leg.
                    val previousSessionIds = activeSessionIdsForSource(source).filter { it != createdSessionId }
                    // For example, active ids {A, B} plus the new session S give
                    // previousSessionIds [A, B]. A and B each get a CALL_WAITING report that lists
                    // S as related and carries the new trace, leg and receiver.
                    for (previousSessionId in previousSessionIds) {
                        reportLifecycleStateForSource(
                            context,
                            previousSessionId,
                            deviceId,
                            "CALL_WAITING",
                            "$source:new_outgoing_leg",
                            relatedSessionIds = listOf(createdSessionId),
                            metadata = mapOf(
                                "new_call_trace_id" to callTraceId,
                                "new_call_leg_id" to callLegId,
                                "new_receiver_phone" to receiverPhone
                            )
                        )
                    }
                    // The new session is reported as DIALING and lists the older sessions as
                    // related. This is the reverse link of the reports above.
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
                    // Proof submission does not wait for attestation. launchShadowAttestation is
                    // called inside it and runs on its own on sharedScope.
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

                    // Polling runs only when the proof result leaves the decision open. That
                    // includes unconfirmed delivery and a local signing failure. A decided result
                    // skips polling, and waitResult stays null.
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

                    // A positive result from either the proof reply or the poll counts. For
                    // example, a waiting proof followed by a poll result of VERIFIED gives
                    // fullyVerified true.
                    val fullyVerified = proofResult.fullyVerified ||
                        waitResult == SessionVerificationWaitResult.VERIFIED
                    val partiallyVerified = proofResult.partiallyVerified ||
                        waitResult == SessionVerificationWaitResult.PARTIALLY_VERIFIED

                    // The order of the branches sets their priority: verified, partial,
                    // re-enrollment from the proof, re-enrollment from the poll, then a red result
                    // from the poll. Next, any case that neither the proof nor the poll called
                    // not-verifiable is shown as IMPOSTOR. Only the last else is orange.
                    when {
                        fullyVerified -> {
                            Log.e(TAG, "Cryptographic verification SUCCESS for independent session=$createdSessionId")
                            // The TRUSTED overlay is requested before the heartbeat starts. For
                            // this status the overlay intent sets call_lifecycle_state to ACTIVE.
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
                            // overlay with IMPOSTOR for this session, passing null attemptId.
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
                                        source = source,
                                        sessionId = createdSessionId,
                                        callTraceId = callTraceId,
                                        callLegId = callLegId
                                    )
                                },
                                callTraceId,
                                callLegId
                            )
                            // verified_call_leg_count is read after startHeartbeatForSource has
                            // been called for this session, and it counts heartbeats across the
                            // whole channel, not only this leg.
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

                        // A partial result starts no heartbeat and sends no ACTIVE lifecycle
                        // report.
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

                        // This is reached only when the proof was neither verified nor partial.
                        // The logged status uses proofResult.status and falls back to the state
                        // when status is null.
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

                        // The poll reported re-enrollment. The fixed reason passed here only
                        // reaches the log.
                        waitResult == SessionVerificationWaitResult.REENROLLMENT_REQUIRED -> {
                            showCallerReenrollmentRequiredOverlay(
                                context,
                                receiverPhone,
                                "RECEIVER_DEVICE_IDENTITY_LOST",
                                attemptId,
                                source
                            )
                        }

                        // The poll saw a final RED decision, or a status matching the
                        // cryptographic markers.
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

                        // Example: the proof POST returns 403, which gives rejected("HTTP_403")
                        // with no waiting flag, so no poll runs and waitResult is null. No earlier
                        // branch matches, nonVerifiable is false and null is not NON_VERIFIABLE,
                        // so the red IMPOSTOR overlay is shown. A 2xx reply whose status matches
                        // none of the proof checks ends the same way.
                        !proofResult.nonVerifiable &&
                            waitResult != SessionVerificationWaitResult.NON_VERIFIABLE -> {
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
                            // Reached when the proof reply or the poll said not verifiable. That
                            // includes a poll that ran out of attempts.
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
                    return
                }

                else -> {
                    Log.e(TAG, "Unexpected outgoing status=${body?.status} reason=${body?.reason}")
                    delay(RETRY_DELAY_MS)
                }
            }
        }

        // Reached only after all 12 rounds ended in a retry. The user still gets the orange
        // overlay instead of no result.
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

    /**
     * There are three proof posts with 750 ms pauses between them, so at most 1.5 s of waiting on
     * top of the request times.
     */
    private const val PROOF_HTTP_MAX_ATTEMPTS = 3
    private const val PROOF_RETRY_DELAY_MS = 750L
    /**
     * This value is only sent to the server as client_timeout_ms. The shadow attestation task uses
     * its own 5000 ms literal.
     */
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
        // Start of proof preparation. The signature events report the time elapsed since this
        // point.
        val preparationStartedAtMs = System.currentTimeMillis()

        reportClientEvent(
            context = context,
            deviceId = callerDeviceId,
            eventType = "CALLER_PROOF_PREPARATION_STARTED",
            sessionId = sessionId,
            callTraceId = callTraceId,
            callLegId = callLegId,
            callState = "DIALING",
            status = "STARTED",
            reason = "ATTESTATION_WILL_RUN_IN_PARALLEL",
            metadata = mapOf("source" to source)
        )

        // Launched before signing, so attestation and proof run in parallel. Its outcome never
        // reaches this function or its result.
        launchShadowAttestation(
            context = context,
            sessionId = sessionId,
            callerDeviceId = callerDeviceId,
            source = source,
            callTraceId = callTraceId,
            callLegId = callLegId
        )

        val signature = try {
            // The signed payload is "sessionId:challenge:nonce". For example, session s1,
            // challenge c and nonce n give "s1:c:n".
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
                deviceId = callerDeviceId,
                eventType = "CALLER_SIGNATURE_FAILED",
                sessionId = sessionId,
                callTraceId = callTraceId,
                callLegId = callLegId,
                callState = "DIALING",
                status = "FAILED",
                reason = "LOCAL_SIGNING_EXCEPTION",
                elapsedMs = System.currentTimeMillis() - preparationStartedAtMs,
                errorCode = e.javaClass.simpleName,
                errorMessage = e.message,
                metadata = mapOf("source" to source)
            )

            // A local signing failure does not count as a rejection. awaitFinalDecision makes
            // handleOutgoingCall poll for the server's decision instead of showing a result right
            // away.
            return ProofSubmissionResult.awaitFinalDecision(
                "SIGNATURE_GENERATION_FAILED",
                e.message
            )
        }

        reportClientEvent(
            context = context,
            deviceId = callerDeviceId,
            eventType = "CALLER_SIGNATURE_CREATED",
            sessionId = sessionId,
            callTraceId = callTraceId,
            callLegId = callLegId,
            callState = "DIALING",
            status = "READY",
            reason = "CRYPTOGRAPHIC_SIGNATURE_READY",
            elapsedMs = System.currentTimeMillis() - preparationStartedAtMs,
            metadata = mapOf("source" to source)
        )

        val apiService = ApiClient.getApiService(context)
        var lastError: String? = null

        // The signature is created once and reused on every retry, since the session, challenge
        // and nonce do not change.
        for (attempt in 1..PROOF_HTTP_MAX_ATTEMPTS) {
            val attemptStartedAtMs = System.currentTimeMillis()

            reportClientEvent(
                context = context,
                deviceId = callerDeviceId,
                eventType = "CALLER_PROOF_HTTP_STARTED",
                sessionId = sessionId,
                callTraceId = callTraceId,
                callLegId = callLegId,
                callState = "DIALING",
                status = "SENDING",
                reason = "PROOF_ATTEMPT",
                attempt = attempt,
                metadata = mapOf(
                    "source" to source,
                    "max_attempts" to PROOF_HTTP_MAX_ATTEMPTS
                )
            )

            // android_integrity is a fixed shadow-mode block. It never carries the attestation
            // result, which the shadow task reports separately.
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
                // Cancellation is reported as an event before it is rethrown. The report runs on
                // sharedScope rather than as a child of this coroutine, so it is not cancelled
                // along with this one.
                reportClientEvent(
                    context = context,
                    deviceId = callerDeviceId,
                    eventType = "CALLER_PROOF_COROUTINE_CANCELLED",
                    sessionId = sessionId,
                    callTraceId = callTraceId,
                    callLegId = callLegId,
                    callState = "DIALING",
                    status = "CANCELLED",
                    reason = "COROUTINE_CANCELLED",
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
                    deviceId = callerDeviceId,
                    eventType = "CALLER_PROOF_HTTP_EXCEPTION",
                    sessionId = sessionId,
                    callTraceId = callTraceId,
                    callLegId = callLegId,
                    callState = "DIALING",
                    status = "FAILED",
                    reason = "NETWORK_OR_CLIENT_EXCEPTION",
                    attempt = attempt,
                    elapsedMs = System.currentTimeMillis() - attemptStartedAtMs,
                    errorCode = e.javaClass.simpleName,
                    errorMessage = e.message,
                    metadata = mapOf("source" to source)
                )

                // An exception is retried until the third attempt. After that the result becomes
                // PROOF_DELIVERY_UNCONFIRMED with the last message, so the caller goes on to poll.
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
                    deviceId = callerDeviceId,
                    eventType = "CALLER_PROOF_HTTP_FAILED",
                    sessionId = sessionId,
                    callTraceId = callTraceId,
                    callLegId = callLegId,
                    callState = "DIALING",
                    status = "FAILED",
                    reason = if (retryable) "TRANSIENT_HTTP_ERROR" else "TERMINAL_HTTP_REJECTION",
                    attempt = attempt,
                    elapsedMs = System.currentTimeMillis() - attemptStartedAtMs,
                    httpStatus = response.code(),
                    errorMessage = errorText,
                    metadata = mapOf(
                        "source" to source,
                        "retryable" to retryable
                    )
                )

                // Example: a 503 on attempts 1 and 2 waits and retries, and a 503 on attempt 3
                // returns delivery unconfirmed. A 400 or 403 returns rejected at once, with the
                // state HTTP_400 or HTTP_403.
                if (retryable && attempt < PROOF_HTTP_MAX_ATTEMPTS) {
                    lastError = errorText
                    delay(PROOF_RETRY_DELAY_MS)
                    continue
                }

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

            val body = response.body()
            // Each field is upper-cased and a null becomes empty, so the comparisons below never
            // see null.
            val status = body?.status?.uppercase(Locale.US).orEmpty()
            val authenticationState = body?.authentication_state?.uppercase(Locale.US).orEmpty()
            // A blank authentication_state falls back to status. This is used for the log and the
            // returned state, while the checks below use the raw authenticationState.
            val effectiveAuthenticationState = authenticationState.ifBlank { status }
            val color = body?.display_color?.uppercase(Locale.US).orEmpty()
            val reason = body?.reason?.uppercase(Locale.US).orEmpty()
            // Both marker checks look for substrings in status, state and reason together, so one
            // value can match both lists.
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
            // RED counts as an impostor only when the server marks it final, a cryptographic
            // marker matches and no non-verifiable marker does. Example: final RED with status
            // NOT_VERIFIED and reason SIGNATURE_REJECTED is not an explicit impostor, because
            // NOT_VERIFIED is also a non-verifiable marker.
            val explicitImpostor =
                body?.final_decision == true &&
                    color == "RED" &&
                    cryptographicFailure &&
                    !nonVerifiableDecision

            Log.e(
                TAG,
                "Proof response session=$sessionId status=$status state=$effectiveAuthenticationState color=$color final=${body?.final_decision} reason=${body?.reason}"
            )

            // Every 2xx reply is reported as accepted, whatever decision it holds. A blank color
            // is sent as null, and a blank status is replaced by the effective state.
            reportClientEvent(
                context = context,
                deviceId = callerDeviceId,
                eventType = "CALLER_PROOF_HTTP_ACCEPTED",
                sessionId = sessionId,
                callTraceId = callTraceId,
                callLegId = callLegId,
                callState = "DIALING",
                displayedColor = color.ifBlank { null },
                status = status.ifBlank { effectiveAuthenticationState },
                reason = body?.reason ?: "SERVER_RESPONSE_RECEIVED",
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

            // Re-enrollment is checked on both the status and the authentication state, using the
            // same two spellings as everywhere else.
            val reenrollmentRequired =
                isDeviceReenrollmentRequiredStatus(status) ||
                    isDeviceReenrollmentRequiredStatus(authenticationState)

            // This needs a green or verified label and both caller_verified and receiver_verified
            // true. body is known to be non-null at body.receiver_verified, because
            // body?.caller_verified == true can only hold for a non-null body.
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

            // Unlike the poll-side check, the partial result here does not require the caller or
            // receiver flags.
            val partiallyVerifiedDecision =
                !explicitImpostor &&
                    (
                        status == "PARTIALLY_VERIFIED" ||
                            status == "ACTIVE_PARTIALLY_VERIFIED" ||
                            authenticationState == "PARTIALLY_VERIFIED"
                        )

            // ORANGE, any non-verifiable marker or one of the listed statuses is enough. Because
            // of the marker substring check, a reason of NO_NETWORK alone makes this true.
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

            // Only a reply that is otherwise undecided and shows a pending-like state, or one
            // where the caller is verified and the receiver is not, leads to polling. && binds
            // tighter than ||, so the last line reads (caller_verified == true &&
            // receiver_verified != true).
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

            // An explicit impostor sets all four decision flags false and labels the state
            // NOT_VERIFIED and the status IMPOSTOR. Unless re-enrollment is also flagged,
            // handleOutgoingCall then reaches its IMPOSTOR branch, because no poll runs.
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

        return ProofSubmissionResult.awaitFinalDecision(
            "PROOF_DELIVERY_UNCONFIRMED",
            lastError
        )
    }


    /**
     * Each poll waits this long first, so the server gets a second after the proof before it is
     * asked.
     */
    private const val SESSION_POLL_INTERVAL_MS = 1_000L
    private const val SESSION_VERIFICATION_TOTAL_TIMEOUT_SECONDS = 30
    /**
     * 32 polls, each after a 1 s delay, give a wait of at least 32 s plus request time. The 30 s
     * constant is only sent as metadata when polling runs out.
     */
    private const val SESSION_POLL_MAX_ATTEMPTS = 32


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
                // The session is read from the caller's side, so the flags and decision it returns
                // are the ones meant for the caller.
                val response = api.getCallSessionStatus(
                    sessionId,
                    "caller",
                )

                if (response.isSuccessful) {
                    val body = response.body()
                    val session = body?.session

                    val sessionStatus = session?.session_status
                        .orEmpty()
                        .uppercase(Locale.US)

                    val authenticationState = session?.authentication_state
                        .orEmpty()
                        .uppercase(Locale.US)

                    val verificationStatus = body?.verification_status
                        .orEmpty()
                        .uppercase(Locale.US)

                    // The top-level display_color wins over the session's. If both are missing the
                    // color is empty, which matches none of the color checks.
                    val color = body?.display_color
                        ?: session?.display_color
                        ?: ""

                    val sessionColor = color.uppercase(Locale.US)

                    // A final decision flagged on either the body or the session counts.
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

                    // The checks run in this order: re-enrollment, final RED, verified, partial,
                    // not verifiable, then the cryptographic markers. A poll whose values match
                    // several checks takes the earliest one.
                    if (isDeviceReenrollmentRequiredStatus(sessionStatus) || isDeviceReenrollmentRequiredStatus(authenticationState)) {
                        return SessionVerificationWaitResult.REENROLLMENT_REQUIRED
                    }

                    // RED without final_decision does not end polling here. It ends polling only
                    // if the cryptographic markers further down match.
                    if (finalDecision && sessionColor == "RED") {
                        // The reported status prefers the top-level verification_status and falls
                        // back to the session status when that is blank.
                        val firedTruthName = verificationStatus.ifBlank {
                            sessionStatus
                        }

                        // The reason and the suspicious side each prefer the body's value and fall
                        // back to the session's.
                        val reason = body?.reason
                            ?: session?.directional_reason

                        val suspiciousSide = body?.suspicious_side
                            ?: session?.suspicious_side

                        reportClientEvent(
                            context = context,
                            deviceId = callerDeviceId,
                            eventType = "CALLER_FINAL_RED_DECISION_RECEIVED",
                            sessionId = sessionId,
                            callTraceId = callTraceId,
                            callLegId = callLegId,
                            callState = "DIALING",
                            displayedColor = "RED",
                            status = firedTruthName,
                            reason = reason,
                            attempt = index + 1,
                            elapsedMs = elapsedMs,
                            metadata = mapOf(
                                "source" to source,
                                "suspicious_side" to suspiciousSide,
                                "caller_verified" to callerVerified,
                                "receiver_verified" to receiverVerified,
                            ),
                        )

                        return SessionVerificationWaitResult.CRYPTOGRAPHIC_FAILURE
                    }

                    // GREEN alone is enough. Otherwise the status, the authentication state and
                    // both verified flags must all agree.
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

                    // Unlike the proof-side check, partial here requires both the caller and the
                    // receiver flags to be true.
                    val truthPartiallyVerified =
                        sessionStatus == "ACTIVE_PARTIALLY_VERIFIED" &&
                            authenticationState == "PARTIALLY_VERIFIED" &&
                            callerVerified &&
                            receiverVerified

                    if (truthPartiallyVerified) {
                        return SessionVerificationWaitResult.PARTIALLY_VERIFIED
                    }

                    // An authentication state of NOT_VERIFIED counts as not verifiable here, so a
                    // poll in that state ends orange, not red.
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

                    if (truthNotVerifiable) {
                        return SessionVerificationWaitResult.NON_VERIFIABLE
                    }

                    // Only the top-level reason is used here, not the session's directional_reason
                    // that the red event above falls back to.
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
                    // A non-success poll is only logged. The loop moves on to the next round and
                    // counts it against the 32.
                    val rawError = response.errorBody()?.string()

                    val safeErrorValue = safeError(rawError)

                    Log.e(
                        TAG,
                        "Session status poll failed attempt=${index + 1}: ${response.code()} $safeErrorValue",
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An exception in one poll does not end the wait. It is logged, and the next round
                // follows after the usual delay.
                Log.e(
                    TAG,
                    "Session status poll exception attempt=${index + 1}",
                    e,
                )
            }
        }

        // Total wall-clock time of the whole poll, reported as elapsed time in the exhausted
        // event.
        val totalPollTimeMs = System.currentTimeMillis() - startedAtMs

        reportClientEvent(
            context = context,
            deviceId = callerDeviceId,
            eventType = "CALLER_PROOF_WAIT_EXHAUSTED",
            sessionId = sessionId,
            callTraceId = callTraceId,
            callLegId = callLegId,
            callState = "DIALING",
            displayedColor = "ORANGE",
            status = "PROOF_TIMEOUT",
            reason = "NO_TERMINAL_VERIFIED_RESULT_WITHIN_PROOF_WINDOW",
            attempt = SESSION_POLL_MAX_ATTEMPTS,
            elapsedMs = totalPollTimeMs,
            metadata = mapOf(
                "source" to source,
                "proof_timeout_seconds" to SESSION_VERIFICATION_TOTAL_TIMEOUT_SECONDS,
                "poll_interval_ms" to SESSION_POLL_INTERVAL_MS,
            ),
        )

        // A server that never answers decisively therefore leads to the orange not-verifiable
        // overlay, not a red one.
        return SessionVerificationWaitResult.NON_VERIFIABLE
    }


    /**
     * Reports that attestation has started, then runs it in its own sharedScope coroutine and
     * returns at once. The 5000 in the metadata is the same value as the literal timeout in
     * shadowAttestationTask.
     */
    private fun launchShadowAttestation(
        context: Context,
        sessionId: String,
        callerDeviceId: String,
        source: String,
        callTraceId: String,
        callLegId: String,
    ) {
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
        sharedScope.launch {
            shadowAttestationTask(
                context = context,
                sessionId = sessionId,
                callerDeviceId = callerDeviceId,
                source = source,
                callTraceId = callTraceId,
                callLegId = callLegId
            )
        }
    }

    /**
     * Works in three steps: get a nonce from the server, request an integrity token for that
     * nonce, then send the token, nonce and package name back for verification. Every failure ends
     * as degraded, with a reason naming the step that failed.
     */
    internal suspend fun performPlayIntegrityAttestation(
        context: Context,
        sessionId: String,
        callerDeviceId: String,
    ): AttestationDecision {
        return try {
            val api = ApiClient.getApiService(context)

            val challengeResponse = api.createAttestationChallenge(
                AttestationChallengeRequest(
                    device_id = callerDeviceId,
                    session_id = sessionId,
                )
            )

            if (!challengeResponse.isSuccessful) {
                Log.e(
                    "CALL_REDIRECTION_ATTESTATION",
                    "Challenge request failed: ${challengeResponse.code()} ${safeError(challengeResponse.errorBody()?.string())}"
                )
                return AttestationDecision.degraded("CHALLENGE_REQUEST_FAILED")
            }

            val challenge = challengeResponse.body()
            val nonce = challenge?.nonce.orEmpty()

            // Without a nonce there is nothing to bind the integrity token to, so the request
            // stops before PlayIntegrityManager is called.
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
                    device_id = callerDeviceId,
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

            // The classification falls back to the reason, then to an empty string. It is
            // upper-cased for the decision.
            val classification = body?.classification ?: body?.reason ?: ""
            val normalizedClassification = classification.uppercase(Locale.US)
            // A missing risk score becomes 0 on both the verified and the unverified path.
            val riskScore = body?.risk_score ?: 0

            val verifiedByStatus = body?.status?.uppercase(Locale.US) == "VERIFIED"
            val verifiedByLegacyFlag = body?.attestation_verified == true

            // Either the status or the legacy flag is enough. Example: status "verified" with no
            // classification or reason gives ok with classification LOW and status "verified" as
            // the server sent it.
            if (verifiedByLegacyFlag || verifiedByStatus) {
                AttestationDecision.ok(
                    riskScore = riskScore,
                    classification = normalizedClassification.ifBlank { "LOW" },
                    status = body?.status ?: "VERIFIED",
                )
            } else {
                // riskScore is always passed here, so a missing score gives 0 rather than the
                // default 40 from degraded().
                AttestationDecision.degraded(
                    reason = body?.reason ?: "ATTESTATION_NOT_VERIFIED",
                    riskScore = riskScore,
                    classification = normalizedClassification,
                    status = body?.status ?: "DEGRADED",
                )
            }
        }catch (e: CancellationException) {
            // Cancellation, including the timeout that withTimeoutOrNull triggers in the shadow
            // task, is rethrown rather than turned into a degraded result.
            throw e
        } catch (e: Exception) {
            Log.e("CALL_REDIRECTION_ATTESTATION", "Play Integrity attestation failed", e)
            AttestationDecision.degraded("ATTESTATION_EXCEPTION")
        }
    }

    /**
     * Returns at once. The event id and the application context are fixed before launching, and
     * the send runs on sharedScope, where a failure is only logged.
     */
    internal fun reportClientEvent(
        context: Context,
        deviceId: String,
        eventType: String,
        sessionId: String?,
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
        val context = context.applicationContext
        // The id is made before launching, so every event has a unique "android-"-prefixed id,
        // even if its send fails.
        val clientEventId = "android-${UUID.randomUUID()}"
        sharedScope.launch {
            reportClientEventTask(
                appContext = context,
                deviceId = deviceId,
                eventType = eventType,
                sessionId = sessionId,
                callTraceId = callTraceId,
                callLegId = callLegId,
                callState = callState,
                displayedColor = displayedColor,
                status = status,
                reason = reason,
                attempt = attempt,
                elapsedMs = elapsedMs,
                httpStatus = httpStatus,
                errorCode = errorCode,
                errorMessage = errorMessage,
                metadata = metadata,
                clientEventId = clientEventId
            )
        }
    }

    /**
     * Replaces the value after key words such as token or nonce, in any letter case and followed
     * by ':' or '=', with [REDACTED], then cuts the text to 1000 characters. For example,
     * "token=abc, x=1" becomes "token=[REDACTED], x=1". A null input gives null.
     */
    fun safeError(value: String?): String? = value
        ?.replace(
            Regex("""(?i)(authorization|password|token|signature|public_key|private_key|challenge|nonce)\s*[:=]\s*[^,}\s]+"""),
            "$1=[REDACTED]"
        )
        ?.take(1000)

    /**
     * A null, blank or "unknown" number gives a fixed placeholder text. Otherwise the result is
     * the first matching contact's display name. It falls back to the trimmed number when there is
     * no match, the name is blank, or the query throws, for example when the contacts permission
     * is missing.
     */
    private fun resolveContactDisplayName(context: Context, phoneNumber: String?): String {
        val normalizedNumber = phoneNumber
            ?.trim()
            ?.takeIf { it.isNotBlank() && !it.equals("unknown", ignoreCase = true) }
            ?: return "מספר לא ידוע"

        return try {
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
                    val displayName = cursor.getString(0)
                    if (!displayName.isNullOrBlank()) {
                        // Returning from inside use still closes the cursor.
                        return displayName
                    }
                }
            }

            normalizedNumber
        } catch (e: Exception) {
            Log.e("CALL_REDIRECTION", "resolveContactDisplayName failed", e)
            normalizedNumber
        }
    }

    /**
     * Each message builder below puts the resolved contact name into a fixed status text, and each
     * call queries the contacts again.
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

    /**
     * In this object this is used only as the fallback text for CRITICAL and SESSION_HIJACKED when
     * no message is given.
     */
    private fun buildCallerHijackMessage(
        context: Context,
        receiverPhone: String?
    ): String {
        val contactName = resolveContactDisplayName(context, receiverPhone)
        return "אימות השיחה עם $contactName נכשל במהלך השיחה. מומלץ לנתק מיד"
    }

    /**
     * Overlays are shown only for cellular calls. For messenger sources the receiver's interface
     * shows the result, and nothing is sent. With an attemptId, shouldShowOverlay decides whether
     * this status may still be shown for that attempt. With a null attemptId, as from the
     * heartbeat callback and the failure warning, that check is skipped.
     */
    private fun showCallerStatusOverlay(
        context: Context,
        status: String,
        receiverPhone: String,
        message: String?,
        attemptId: Long? = null,
        source: String,
        sessionId: String? = null,
        callTraceId: String? = null,
        callLegId: String? = null,
        actionLabel: String? = null,
        actionUri: String? = null
    ) {
        val normalizedStatus = status.uppercase(Locale.US)
        if (communicationChannelFromSource(source) != "CELLULAR") {
            Log.e(
                "VERIFRO_OTT",
                "OTT caller overlay suppressed; receiver owns verification UI status=$normalizedStatus " +
                    "receiverPhone=$receiverPhone source=$source session=$sessionId"
            )
            return
        }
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

        // Every request is a SHOW_DIRECT_STATUS start command to CallOverlayService, and message
        // and voice_message carry the same text.
        val intent = Intent(context, CallOverlayService::class.java).apply {
            action = "com.solrodor.deepfakeapp.action.SHOW_DIRECT_STATUS"
            putExtra("status", normalizedStatus)
            putExtra("phone_number", receiverPhone)
            putExtra("call_direction", "outgoing")
            putExtra("verification_source", source)
            putExtra("communication_channel", communicationChannelFromSource(source))
            putExtra("message", voiceMessage)
            putExtra("voice_message", voiceMessage)
            putExtra("call_trace_id", callTraceId)
            putExtra("call_leg_id", callLegId)
            putExtra("session_id", sessionId)
            putExtra("action_label", actionLabel)
            putExtra("action_uri", actionUri)
            // The lifecycle state is ACTIVE only for TRUSTED or VERIFIED. Every other status sends
            // null.
            putExtra(
                "call_lifecycle_state",
                if (setOf("TRUSTED", "VERIFIED").contains(normalizedStatus)) "ACTIVE" else null
            )
            // The current session is left out of the related list. With a null sessionId, every
            // active id on the channel stays in the list.
            val relatedSessions = activeSessionIdsForSource(source).filter { it != sessionId }
            putStringArrayListExtra("related_session_ids", ArrayList(relatedSessions))
            // attempt_id is added only when it is known. There is no placeholder value for it.
            if (attemptId != null) {
                putExtra("attempt_id", attemptId)
            }
        }

        try {
            // The same version split as for the keep-alive. A start failure is logged, and no
            // overlay appears for this status.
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

    /**
     * Always passes a null attemptId, so the attempt-based check never hides this warning. The
     * source becomes "outgoing_heartbeat_failure:" plus the reason, which counts as cellular
     * unless the reason text contains a messenger name. A null reason gives
     * "outgoing_heartbeat_failure:null".
     */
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

    /**
     * Joins status, state and reason with spaces and looks for the markers as substrings. For
     * example, status RECEIVER_NOT_VERIFIABLE matches NOT_VERIFIABLE, and reason DEVICE_OFFLINE
     * alone makes the result true.
     */
    private fun isNonVerifiableDecision(status: String, authenticationState: String, reason: String): Boolean {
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

    /**
     * Uses the same substring approach. For example, PROOF_DEVICE_MISMATCH and
     * CALLER_DEVICE_MISMATCH both match DEVICE_MISMATCH, and IMPOSTOR_SUSPECTED matches IMPOSTOR.
     */
    private fun isCryptographicFailureDecision(status: String, authenticationState: String, reason: String): Boolean {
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

    /**
     * Asks the server up to three times for the action context of an unknown-device incident. The
     * key pair is checked first because its public key is sent with the request.
     */
    private suspend fun maybePostUnknownDeviceActionNotification(context: Context, callerDeviceId: String) {
        try {
            CryptoManager.generateKeyPairIfNeeded()
            val api = ApiClient.getApiService(context)
            val body = UnknownDeviceActionContextRequest(
                caller_device_id = callerDeviceId,
                updated_public_key = CryptoManager.getPublicKey()
            )
            // The pauses before the three requests are 0, 400 and 900 ms, 1.3 s in total. Only a
            // 404 leads to another try.
            val delaysMs = listOf(0L, 400L, 900L)
            for ((index, delayMs) in delaysMs.withIndex()) {
                if (delayMs > 0L) delay(delayMs)
                val response = api.getUnknownDeviceActionContext(body)
                if (response.isSuccessful) {
                    // A success with a null body, or one where the server does not mark the
                    // notification as due, ends without a notification.
                    val actionContext = response.body() ?: return
                    if (actionContext.success && actionContext.notification_due == true) {
                        RestoreReenrollmentManager.postUnknownDeviceIncidentNotification(context, actionContext)
                    }
                    return
                }
                // Any code other than 404, or a 404 on the third try, is logged and ends the
                // lookup.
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

    private fun canonicalChallengePayload(sessionId: String, challenge: String, nonce: String): String {
        return "$sessionId:$challenge:$nonce"
    }

    /**
     * Builds six lines joined by "\n": the version tag, the trimmed device id, the phone in +
     * form, the trimmed trace id, the trimmed leg id and the signing time. Example: device d1,
     * phone 0501234567, trace t, leg l and time 1700 give
     * "OUTGOING_CALL_EVENT_V1\nd1\n+972501234567\nt\nl\n1700".
     */
    private fun canonicalOutgoingCallEventSignaturePayload(
        callerDeviceId: String,
        receiverPhone: String,
        callTraceId: String,
        callLegId: String,
        signedAt: String
    ): String {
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
     * The receiver number arrives in normalizePhone's 0-prefixed form and is rewritten here.
     * Examples: "+1 (555) 010-9999" becomes "+15550109999", "972501234567" becomes
     * "+972501234567", and a digit string such as "12345" is returned without a plus.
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

    
    private const val SOURCE_CELLULAR = "CELLULAR"

    /**
     * Both factories set shouldBlock to false, so no attestation result is ever marked as
     * blocking. ok has no reason, and degraded always has one.
     */
    internal data class AttestationDecision(
        val verified: Boolean,
        val shouldBlock: Boolean,
        val status: String,
        val reason: String?,
        val riskScore: Int,
        val classification: String
    ) {
        companion object {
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
             * The 40 and MEDIUM defaults apply to the early failures (challenge, nonce, verify
             * HTTP and exception). An unverified verify reply passes the server's own score, or 0.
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

    /**
     * Holds the decision flags that handleOutgoingCall checks in its branch order. The two
     * factories cover results that have no usable server body.
     */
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
             * waitingForReceiverProof set to true is what makes handleOutgoingCall poll. The state
             * text, such as PROOF_DELIVERY_UNCONFIRMED, only shows up in logs.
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

            /**
             * Ends without polling. The re-enrollment flag is set only when the state itself is
             * one of the two re-enrollment spellings.
             */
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


    // Any source that does not name a known messenger is treated as a cellular call.
    private fun communicationChannelFromSource(source: String): String = when {
        // Checked in this order on the trimmed, upper-cased source. So "whatsapp_call" gives
        // WHATSAPP, and a source that names two messengers gets the one tested first.
        source.trim().uppercase(Locale.US).contains("WHATSAPP") -> "WHATSAPP"
        source.trim().uppercase(Locale.US).contains("TELEGRAM") -> "TELEGRAM"
        source.trim().uppercase(Locale.US).contains("SIGNAL") -> "SIGNAL"
        source.trim().uppercase(Locale.US).contains("MESSENGER") -> "MESSENGER"
        else -> SOURCE_CELLULAR
    }

    /**
     * Cellular sources read VeriFroHeartbeatManager. Messenger sources read the OTT manager for
     * that one channel only.
     */
    private fun activeSessionIdsForSource(source: String): Set<String> {
        val normalizedSource = communicationChannelFromSource(source)
        return if (normalizedSource == SOURCE_CELLULAR) {
            VeriFroHeartbeatManager.activeSessionIds()
        } else {
            OttVerificationHeartbeatManager.activeSessionIds(normalizedSource)
        }
    }

    /**
     * Uses the same channel split as activeSessionIdsForSource, so the count and the ids come from
     * the same manager.
     */
    private fun activeHeartbeatCountForSource(source: String): Int {
        val normalizedSource = communicationChannelFromSource(source)
        return if (normalizedSource == SOURCE_CELLULAR) {
            VeriFroHeartbeatManager.activeHeartbeatCount()
        } else {
            OttVerificationHeartbeatManager.activeHeartbeatCount(normalizedSource)
        }
    }

    /**
     * For messenger channels the raw source is passed on as communicationChannel and the
     * normalized name as channelType. For cellular the raw source goes on as source.
     */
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
                source = source,
                onPermanentFailure = onPermanentFailure,
                callTraceId = callTraceId,
                callLegId = callLegId
            )
        } else {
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

    /**
     * Uses the same channel routing as startHeartbeatForSource, with all fields passed through
     * unchanged.
     */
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
                source = source,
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

    private fun attachWhatsAppSessionToRuntimeIfCorrelated(
        source: String,
        sessionId: String,
        callTraceId: String?,
        callLegId: String?
    ) {
        if (communicationChannelFromSource(source) != "WHATSAPP") return
        val traceId = callTraceId?.trim().orEmpty()
        val legId = callLegId?.trim().orEmpty()
        // Blank ids cannot identify a runtime, so nothing is linked. Sources other than WhatsApp
        // stop one check earlier.
        if (traceId.isBlank() || legId.isBlank()) return

        // Bind only when exactly one outgoing runtime matches both trace and leg ids.
        val matchingRuntimes = WhatsAppCallRuntimeRegistry.activeRuntimes().filter { runtime ->
            runtime.key.direction == WhatsAppCallRuntimeRegistry.Direction.OUTGOING &&
                runtime.callTraceId == traceId &&
                runtime.callLegId == legId
        }
        // No match or several matches both skip the link, and the log records the number of
        // matches.
        if (matchingRuntimes.size != 1) {
            Log.e("VERIFRO_OTT", "OTT_RUNTIME_SESSION_BIND_SKIPPED session=$sessionId trace=$traceId leg=$legId matches=${matchingRuntimes.size}")
            return
        }

        // attachSession may return null, and the log then shows a null phone.
        val runtime = WhatsAppCallRuntimeRegistry.attachSession(matchingRuntimes.single().key, sessionId)
        Log.e("VERIFRO_OTT", "OTT_RUNTIME_SESSION_BOUND session=$sessionId trace=$traceId leg=$legId phone=${runtime?.key?.participantPhone}")
    }

    // Keeps digits only and converts "972..." and bare "5XXXXXXXX" numbers to the local "0..." form.
    private fun normalizePhone(phone: String): String {
        val digits = phone.filter { it.isDigit() }
        return when {
            // Examples: "+972-50-123-4567" becomes "0501234567", "501234567" becomes "0501234567",
            // "9721234" has fewer than 11 digits and stays "9721234", and "+1 555 0100" becomes
            // "15550100".
            digits.startsWith("972") && digits.length >= 11 -> "0${digits.removePrefix("972")}"
            digits.startsWith("0") -> digits
            digits.startsWith("5") && digits.length == 9 -> "0$digits"
            else -> digits
        }
    }
}
