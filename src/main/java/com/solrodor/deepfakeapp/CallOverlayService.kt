/*
 * Runs the call-verification foreground service. onStartCommand dispatches each intent by its
 * action, and a start without an action launches one verification coroutine per call leg on
 * serviceScope. Sessions are recorded by registerSessionRuntime in sessionRuntimes and
 * activeSessionIds, then watched by a status poll and a watchdog kept in sessionJobs. Every
 * outcome reaches the user through showOverlay, which builds the window on the main thread, and
 * reaches the backend through reportCallClientEvent, which sends in the background and only logs
 * failures. stopIfIdle ends the service once no keep-alive token, active session, overlay, running
 * verification or pending lifecycle report remains.
 */
package com.solrodor.deepfakeapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.NotificationCompat
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.CallClientEventRequest
import com.solrodor.deepfakeapp.network.CallEventSessionDto
import com.solrodor.deepfakeapp.network.ReceiverCallProofRequest
import com.solrodor.deepfakeapp.security.CryptoManager
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * One foreground service for the call verification: the outgoing flow's keep-alive, the caller
 * status overlay (SHOW_DIRECT_STATUS), the local end of a session (END_SESSION_LOCAL) and, with no
 * action, the receiver's verification of an incoming call (verificationJob). Every start command
 * calls startForeground, since every one of them arrives through startForegroundService.
 */
class CallOverlayService : Service() {

    /**
     * Per-session facts captured at registration. The trace and leg ids let reports and local ends
     * find a session's call after the current* fields have moved on to a later call.
     * registeredAtMs is the watchdog's start time until a backend signal arrives.
     */
    private data class SessionRuntime(
        val isOutgoing: Boolean,
        val callTraceId: String?,
        val callLegId: String?,
        val registeredAtMs: Long
    )

    /**
     * SupervisorJob keeps one failing coroutine, such as a poll or a report, from cancelling its
     * siblings. The IO dispatcher is used because these jobs make network calls. onDestroy cancels
     * the whole scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Window changes must run on the main thread. showOverlay, endSessionLocal and stopIfIdle post
     * their view work here, so they can be called from serviceScope coroutines.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Non-null while an outgoing attempt holds the service alive; only a stop that carries the
     * same token clears it.
     */
    @Volatile private var keepAliveToken: String? = null
    @Volatile private var overlayView: View? = null
    /**
     * Upper-cased code of the last overlay requested. It is set before the window is actually
     * drawn. Polling compares against it to avoid redrawing the same state, and the watchdog acts
     * only while it equals VERIFYING.
     */
    @Volatile internal var currentOverlayCode: String? = null
    /**
     * These current* fields describe only the most recent call, and each new start overwrites
     * them. reportCallClientEvent falls back to them when a session has no registered runtime.
     */
    @Volatile private var currentCallerPhone: String? = null
    @Volatile private var currentCallTraceId: String? = null
    @Volatile private var currentCallLegId: String? = null
    /**
     * Preferred over the phone number in callerDisplayName. Each action-less start resets it to
     * the participant_name extra, even when that extra is null.
     */
    @Volatile private var trustAnchorContactName: String? = null

    /**
     * Verification coroutines keyed by call leg id. A new start for the same leg cancels the old
     * job first.
     */
    private val verificationJobs = ConcurrentHashMap<String, Job>()
    /**
     * Poll and watchdog jobs, keyed "poll:<id>" and "watchdog:<id>", so each session has at most
     * one of each.
     */
    private val sessionJobs = ConcurrentHashMap<String, Job>()
    private val sessionRuntimes = ConcurrentHashMap<String, SessionRuntime>()
    /**
     * Time of the backend's last answer for a session, from an accepted proof or a successful
     * poll. The watchdog measures silence from this value.
     */
    private val lastBackendSignalAt = ConcurrentHashMap<String, Long>()
    /**
     * Lifecycle reports still in flight; stopIfIdle keeps the service alive until this set is
     * empty.
     */
    private val lifecycleReports: MutableSet<Job> = ConcurrentHashMap.newKeySet()

    internal val sessionHeartbeatFailures: MutableMap<String, Int> = ConcurrentHashMap()
    /**
     * Sessions already escalated as impostors; handleRiskAwareSession refuses them.
     */
    internal val sessionImpostorEscalated: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Service-wide flag: once it is set, escalateImpostorFor does nothing for any session for the
     * rest of this service instance.
     */
    @Volatile internal var impostorEscalated = false
    /**
     * Written by each successful status poll with the time of that poll.
     */
    internal val sessionLastSuccessfulStatusPollAt: MutableMap<String, Long> = ConcurrentHashMap()
    @Volatile internal var activeCallState: String? = null
    /**
     * Sessions still running locally. Removing an id stops that session's poll and watchdog loops
     * at their next check, and makes handleRiskAwareSession reject the id.
     */
    internal val activeSessionIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * The session that escalateImpostor targets. The latest registration sets it, and when it ends
     * it moves to a session that is still active.
     */
    @Volatile internal var activeSessionId: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Every path returns START_NOT_STICKY, so the system does not restart a killed service on its
     * own. The null-intent branch only tries to stop.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Receivers read this flag to decide whether an END_SESSION_LOCAL intent is worth sending.
        running = true
        startForeground(FOREGROUND_NOTIFICATION_ID, buildForegroundNotification())
        when (intent?.action) {
            ACTION_KEEP_ALIVE_START -> {
                keepAliveToken = intent.getStringExtra("verification_keep_alive_token")
                Log.e(TAG, "Keep-alive START token=$keepAliveToken phone=${intent.getStringExtra("phone_number")}")
            }

            ACTION_KEEP_ALIVE_STOP -> {
                // Only the token that started the keep-alive ends it; a stop of an older attempt
                // leaves a newer one running.
                val token = intent.getStringExtra("verification_keep_alive_token")
                if (token != null && token == keepAliveToken) keepAliveToken = null
                Log.e(TAG, "Keep-alive STOP token=$token current=$keepAliveToken")
                // The stop still waits for any session, overlay, verification or report that is
                // left.
                stopIfIdle()
            }

            // Shows a status handed in from elsewhere, without starting a verification. The
            // lifecycle state keeps its old value when the extra is missing.
            ACTION_SHOW_DIRECT_STATUS -> {
                currentCallerPhone = intent.getStringExtra("phone_number")
                currentCallTraceId = intent.getStringExtra("call_trace_id")
                currentCallLegId = intent.getStringExtra("call_leg_id")
                activeCallState = intent.getStringExtra("call_lifecycle_state") ?: activeCallState
                showOverlay(
                    overlayCode = intent.getStringExtra("status") ?: "UNKNOWN",
                    overlayMessage = intent.getStringExtra("message"),
                    overlayVoiceMessage = intent.getStringExtra("voice_message"),
                    actionLabel = intent.getStringExtra("action_label"),
                    actionUri = intent.getStringExtra("action_uri")
                )
            }

            // With neither a session id nor a leg id, as in the cellular-idle broadcast, every
            // local session ends.
            ACTION_END_SESSION_LOCAL -> endSessionLocal(
                sessionId = intent.getStringExtra("session_id"),
                callLegId = intent.getStringExtra("call_leg_id"),
                reason = intent.getStringExtra("end_reason") ?: "END_SESSION_LOCAL"
            )

            // A missing action means either a null intent, which only tries to stop, or an
            // incoming call to verify.
            null -> {
                if (intent == null) {
                    stopIfIdle()
                    return START_NOT_STICKY
                }
                val callerPhone = intent.getStringExtra("phone_number").orEmpty()
                // Missing trace or leg ids get fresh random values, so every verification job has
                // its own key. Two starts without a leg id therefore never cancel each other.
                val callTraceId = intent.getStringExtra("call_trace_id") ?: "call-${UUID.randomUUID()}"
                val callLegId = intent.getStringExtra("call_leg_id") ?: "leg-${UUID.randomUUID()}"
                currentCallerPhone = callerPhone
                currentCallTraceId = callTraceId
                currentCallLegId = callLegId
                trustAnchorContactName = intent.getStringExtra("participant_name")
                // A repeated start for the same leg replaces its job, so one call is never
                // verified twice at once.
                verificationJobs[callLegId]?.cancel()
                verificationJobs[callLegId] = serviceScope.launch {
                    verificationJob(
                        callerPhone = callerPhone,
                        communicationChannel = intent.getStringExtra("communication_channel") ?: "CELLULAR",
                        isConferenceParticipant = intent.getBooleanExtra("is_conference_participant", false),
                        conferenceParticipantName = intent.getStringExtra("participant_name"),
                        callTraceId = callTraceId,
                        callLegId = callLegId
                    )
                }
            }

            else -> Log.e(TAG, "Unknown action ${intent.action}")
        }
        return START_NOT_STICKY
    }

    /**
     * running is cleared first, so receivers stop sending intents. Cancelling the scope stops
     * every poll, watchdog, verification and pending report, and then the overlay window is
     * removed.
     */
    override fun onDestroy() {
        running = false
        serviceScope.cancel()
        removeOverlay()
        super.onDestroy()
    }

    /**
     * Keeps one overlay at a time: each call removes the earlier window before adding the new one.
     * For example, showOverlay("verifying") records the code VERIFYING and shows that code's
     * default message and background.
     */
    internal fun showOverlay(
        overlayCode: String,
        overlayMessage: String? = null,
        overlayVoiceMessage: String? = null,
        actionLabel: String? = null,
        actionUri: String? = null
    ) {
        // Codes are matched in upper case, so callers can pass any case.
        val code = overlayCode.uppercase(Locale.US)
        val message = overlayMessage?.takeIf { it.isNotBlank() } ?: defaultMessageFor(code)
        // Set before the post runs, so a poll that checks it right afterwards already sees the new
        // code, even though the window is drawn later.
        currentOverlayCode = code
        Log.e(TAG, "Overlay code=$code message=$message")
        // Posts run on the main thread in order, so overlays requested one after another appear in
        // that order and the last one stays.
        mainHandler.post {
            removeOverlay()
            val container = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(colorFor(code))
                setPadding(32, 32, 32, 32)
            }
            container.addView(TextView(this).apply {
                text = message
                textSize = 18f
                setTextColor(Color.WHITE)
                // The voice message is what accessibility services read aloud.
                contentDescription = overlayVoiceMessage?.takeIf { it.isNotBlank() } ?: message
            })
            // The action button is added only when both the label and the URI are present.
            if (!actionLabel.isNullOrBlank() && !actionUri.isNullOrBlank()) {
                container.addView(Button(this).apply {
                    text = actionLabel
                    setOnClickListener {
                        runCatching {
                            // The VIEW intent is limited to this package, so only this app's own
                            // activities can open the URI. runCatching swallows a failed start,
                            // and the overlay is dismissed either way.
                            startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(actionUri))
                                    .setPackage(packageName)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                        removeOverlay()
                        stopIfIdle()
                    }
                })
            }
            // This button only dismisses the overlay, then lets the service stop if nothing else
            // is running.
            container.addView(Button(this).apply {
                text = "סגור"
                setOnClickListener {
                    removeOverlay()
                    stopIfIdle()
                }
            })
            // Full width, content height, pinned to the top. FLAG_NOT_FOCUSABLE leaves key input,
            // and touches outside the overlay, to the window beneath it.
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    @Suppress("DEPRECATION")
                    WindowManager.LayoutParams.TYPE_PHONE
                },
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            ).apply { gravity = Gravity.TOP }
            try {
                (getSystemService(WINDOW_SERVICE) as WindowManager).addView(container, params)
                // overlayView is set only after addView succeeds. A refused window leaves it null,
                // so it does not hold the service alive.
                overlayView = container
            } catch (e: Exception) {
                // Without the overlay permission the window is refused; the result stays logged.
                Log.e(TAG, "Unable to draw overlay code=$code", e)
            }
        }
    }

    /**
     * overlayView is cleared before the removal, so a repeated call does nothing. Failures from
     * removeView are ignored.
     */
    private fun removeOverlay() {
        val view = overlayView ?: return
        overlayView = null
        runCatching { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(view) }
    }

    /**
     * Fire-and-forget: the request is launched on serviceScope and the caller returns at once.
     * Non-2xx responses and exceptions are only logged, while cancellation is rethrown so the
     * coroutine still stops.
     */
    internal fun reportCallClientEvent(
        eventType: String,
        sessionId: String?,
        role: String,
        statusAfter: String? = null,
        reason: String? = null,
        verificationAttempt: Int? = null,
        verificationElapsedMs: Long? = null,
        httpStatus: Int? = null,
        errorCode: String? = null,
        errorMessage: String? = null,
        clientFacts: Map<String, Any?>? = null,
        resultCode: String? = null
    ) {
        // Trace and leg ids come from the session's runtime when it is registered, otherwise from
        // the current call.
        val runtime = sessionId?.let { sessionRuntimes[it] }
        val callTraceId = runtime?.callTraceId ?: currentCallTraceId
        val callLegId = runtime?.callLegId ?: currentCallLegId
        serviceScope.launch {
            try {
                // activeCallState is read when the coroutine runs, not when the event was raised.
                // The error message passes through safeError before it is sent.
                val response = ApiClient.getApiService(applicationContext).reportCallClientEvent(
                    CallClientEventRequest(
                        event_type = eventType,
                        device_id = DeviceIdentityProvider.getOrCreateDeviceId(applicationContext),
                        session_id = sessionId,
                        event_id = "android-${UUID.randomUUID()}",
                        timestamp = System.currentTimeMillis().toString(),
                        call_trace_id = callTraceId,
                        call_leg_id = callLegId,
                        side = role,
                        lifecycle_state = activeCallState,
                        displayed_color = resultCode,
                        status = statusAfter,
                        reason = reason,
                        attempt = verificationAttempt,
                        elapsed_ms = verificationElapsedMs,
                        http_status = httpStatus,
                        error_code = errorCode,
                        error_message = OutgoingVerificationManager.safeError(errorMessage),
                        metadata = clientFacts
                    )
                )
                if (!response.isSuccessful) {
                    Log.e(TAG, "Client event failed type=$eventType session=$sessionId code=${response.code()}")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Client event exception type=$eventType session=$sessionId", e)
            }
        }
    }

    /**
     * extraSessionIds lists the sessions still open besides this one. endSessionLocal passes the
     * ids that remain after each removal.
     */
    internal fun reportLifecycleState(sessionId: String, state: String, extraSessionIds: List<String>) {
        val runtime = sessionRuntimes[sessionId]
        val report = serviceScope.launch {
            com.solrodor.deepfakeapp.reportLifecycleState(
                applicationContext,
                sessionId,
                DeviceIdentityProvider.getOrCreateDeviceId(applicationContext),
                state.uppercase(Locale.US),
                runtime?.callTraceId,
                runtime?.callLegId,
                extraSessionIds,
                "CallOverlayService",
                null,
                mapOf("side" to "RECEIVER", "is_outgoing" to runtime?.isOutgoing)
            )
        }
        // onDestroy cancels serviceScope, so the service stops only once the report has been sent.
        lifecycleReports += report
        // The removal and stopIfIdle run when the report completes, whether it succeeded, failed
        // or was cancelled.
        report.invokeOnCompletion { lifecycleReports -= report; stopIfIdle() }
    }

    /**
     * The first non-blank name given wins; the overlays name the caller with it.
     */
    internal fun updateActiveTrustAnchorContactName(source: String, vararg names: String?) {
        // The chosen name is trimmed. When no usable name is given, the stored one is kept.
        val name = names.firstOrNull { !it.isNullOrBlank() }?.trim() ?: return
        trustAnchorContactName = name
        Log.e(TAG, "Trust anchor contact name from $source")
    }

    /**
     * The latest registration becomes activeSessionId even while others are still active.
     * Registering the same id again replaces its runtime, which restarts the watchdog's deadline
     * clock.
     */
    internal fun registerSessionRuntime(sessionId: String, isOutgoing: Boolean, callTraceId: String?, callLegId: String?) {
        sessionRuntimes[sessionId] = SessionRuntime(isOutgoing, callTraceId, callLegId, System.currentTimeMillis())
        activeSessionIds.add(sessionId)
        activeSessionId = sessionId
        // A WhatsApp leg is bound to its runtime, so the notification's removal ends this session.
        WhatsAppCallRuntimeRegistry.activeRuntimes()
            .firstOrNull { it.callTraceId == callTraceId && it.callLegId == callLegId }
            ?.let { WhatsAppCallRuntimeRegistry.attachSession(it.key, sessionId) }
    }

    /**
     * Resets the watchdog's silence timer for this session.
     */
    internal fun markBackendSignal(sessionId: String) {
        lastBackendSignalAt[sessionId] = System.currentTimeMillis()
    }

    /**
     * Gate before and after the receiver proof: a session already escalated as an impostor or
     * ended locally meanwhile is handled, and the job stops.
     */
    internal suspend fun handleRiskAwareSession(session: CallEventSessionDto): Boolean {
        // Returns false for escalated ids and for ids no longer active, which also covers an id
        // that was never registered.
        if (session.id in sessionImpostorEscalated || session.id !in activeSessionIds) {
            Log.e(TAG, "Session already handled session=${session.id}")
            return false
        }
        return true
    }

    /**
     * Signs `sessionId:challenge:nonce` with the device key, the same canonical form as the
     * caller's proof, and posts it. true when the server accepted the request.
     */
    internal suspend fun submitReceiverProofForSession(sessionId: String, challenge: String?, challengeNonce: String?): Boolean {
        // Missing input is reported and returns false without calling the server.
        if (challenge.isNullOrBlank() || challengeNonce.isNullOrBlank()) {
            reportCallClientEvent(
                eventType = "RECEIVER_PROOF_INPUT_MISSING",
                sessionId = sessionId,
                role = "RECEIVER",
                statusAfter = "FAILED",
                reason = "MISSING_CHALLENGE_OR_NONCE"
            )
            return false
        }
        return try {
            // For example, session s1, challenge c and nonce n sign the string "s1:c:n".
            val signature = CryptoManager.signData("$sessionId:$challenge:$challengeNonce")
            val response = ApiClient.getApiService(applicationContext).submitReceiverCallProof(
                sessionId,
                ReceiverCallProofRequest(
                    receiver_device_id = DeviceIdentityProvider.getOrCreateDeviceId(applicationContext),
                    signature = signature,
                    client_sent_at_ms = System.currentTimeMillis().toString()
                )
            )
            // Only an accepted proof counts as a backend signal for the watchdog. The error body
            // is read only on failure.
            if (response.isSuccessful) markBackendSignal(sessionId)
            reportCallClientEvent(
                eventType = if (response.isSuccessful) "RECEIVER_PROOF_HTTP_ACCEPTED" else "RECEIVER_PROOF_HTTP_FAILED",
                sessionId = sessionId,
                role = "RECEIVER",
                statusAfter = response.body()?.status,
                reason = response.body()?.reason,
                httpStatus = response.code(),
                errorMessage = if (response.isSuccessful) null else response.errorBody()?.string()
            )
            response.isSuccessful
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Receiver proof failed session=$sessionId", e)
            reportCallClientEvent(
                eventType = "RECEIVER_PROOF_EXCEPTION",
                sessionId = sessionId,
                role = "RECEIVER",
                statusAfter = "FAILED",
                reason = "CLIENT_EXCEPTION",
                errorCode = e.javaClass.simpleName,
                errorMessage = e.message
            )
            false
        }
    }

    /**
     * Polls the receiver's view of the session while it is active: a final RED escalates, GREEN
     * and partial verification update the overlay, a final ORANGE ends as not verifiable.
     */
    internal fun startStatusPolling(sessionId: String) {
        // Starting again cancels the earlier poll for the same session.
        sessionJobs["poll:$sessionId"]?.cancel()
        sessionJobs["poll:$sessionId"] = serviceScope.launch {
            val api = ApiClient.getApiService(applicationContext)
            // The loop stops when the job is cancelled or the session leaves activeSessionIds. The
            // delay comes first, so the first request goes out one interval after the start.
            while (isActive && sessionId in activeSessionIds) {
                delay(STATUS_POLL_INTERVAL_MS)
                val response = try {
                    api.getCallSessionStatus(sessionId, "receiver")
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "Status poll exception session=$sessionId", e)
                    // An exception, a non-2xx response or an empty body skips one round, and the
                    // loop tries again. These rounds update neither the success time nor the
                    // backend signal.
                    continue
                }
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    Log.e(TAG, "Status poll failed session=$sessionId code=${response.code()}")
                    continue
                }
                sessionLastSuccessfulStatusPollAt[sessionId] = System.currentTimeMillis()
                markBackendSignal(sessionId)
                val session = body.session
                // Top-level fields win over those of the nested session. Missing values become
                // empty strings, which match no branch.
                val color = (body.display_color ?: session?.display_color).orEmpty().uppercase(Locale.US)
                val finalDecision = body.final_decision == true || session?.final_decision == true
                val sessionStatus = session?.session_status.orEmpty().uppercase(Locale.US)
                val authenticationState = session?.authentication_state.orEmpty().uppercase(Locale.US)
                // The branch order decides. A final RED wins over everything, GREEN shows even
                // without a final decision, and a partial state beats a final ORANGE. For example,
                // a final ORANGE with status ACTIVE_PARTIALLY_VERIFIED shows the partial overlay
                // and keeps polling.
                when {
                    finalDecision && color == "RED" -> {
                        escalateImpostorFor(sessionId, "STATUS_POLL_${sessionStatus}_${body.reason}")
                        return@launch
                    }
                    // GREEN does not end the loop, so a later final RED can still escalate.
                    color == "GREEN" -> if (currentOverlayCode != "TRUSTED") showOverlay("TRUSTED")
                    sessionStatus == "ACTIVE_PARTIALLY_VERIFIED" || authenticationState == "PARTIALLY_VERIFIED" ->
                        if (currentOverlayCode != "PARTIALLY_VERIFIED") showOverlay("PARTIALLY_VERIFIED")
                    finalDecision && color == "ORANGE" -> {
                        showOverlay(
                            overlayCode = "CALLER_NOT_VERIFIABLE",
                            overlayMessage = buildNonVerifiableMessage(),
                            overlayVoiceMessage = buildNonVerifiableVoiceMessage()
                        )
                        // The final ORANGE ends only the polling; the session stays in
                        // activeSessionIds.
                        return@launch
                    }
                }
            }
        }
    }

    /**
     * Ends a session still shown as VERIFYING once the backend has been silent, or undecided, for
     * too long: it is then shown as not verifiable, never as an impostor.
     */
    internal fun startWatchdog(sessionId: String) {
        // Example: registered at t=0 with no signal, the loop checks every 5 s. The first check
        // past 30 s of silence, at about t=35 s, fires if the overlay still reads VERIFYING. With
        // a signal every 10 s, only the 45 s deadline fires, at about t=50 s.
        sessionJobs["watchdog:$sessionId"]?.cancel()
        sessionJobs["watchdog:$sessionId"] = serviceScope.launch {
            while (isActive && sessionId in activeSessionIds) {
                delay(WATCHDOG_INTERVAL_MS)
                val now = System.currentTimeMillis()
                // A session with no runtime counts as just started on every check, so without a
                // signal it never times out.
                val startedAt = sessionRuntimes[sessionId]?.registeredAtMs ?: now
                val lastSignal = lastBackendSignalAt[sessionId] ?: startedAt
                // Acts only while the overlay is VERIFYING. Once another overlay shows, the loop
                // keeps running without effect until the session ends.
                if (currentOverlayCode == "VERIFYING" &&
                    (now - lastSignal > WATCHDOG_TIMEOUT_MS || now - startedAt > VERIFYING_DEADLINE_MS)
                ) {
                    reportCallClientEvent(
                        eventType = "RECEIVER_WATCHDOG_TIMEOUT",
                        sessionId = sessionId,
                        role = "RECEIVER",
                        statusAfter = "CALLER_NOT_VERIFIABLE",
                        reason = "NO_FINAL_DECISION",
                        resultCode = "ORANGE"
                    )
                    showOverlay(
                        overlayCode = "CALLER_NOT_VERIFIABLE",
                        overlayMessage = buildNonVerifiableMessage(),
                        overlayVoiceMessage = buildNonVerifiableVoiceMessage()
                    )
                    return@launch
                }
            }
        }
    }

    /**
     * Targets whichever session is active now, or no session when activeSessionId is null.
     */
    internal fun escalateImpostor(reason: String) = escalateImpostorFor(activeSessionId, reason)

    private fun escalateImpostorFor(sessionId: String?, reason: String) {
        // The service-wide flag is checked and set before anything is reported, so once it is set,
        // later escalations for any session are ignored.
        if (impostorEscalated) return
        impostorEscalated = true
        sessionId?.let { sessionImpostorEscalated.add(it) }
        Log.e(TAG, "Impostor escalated reason=$reason session=$sessionId")
        reportCallClientEvent(
            eventType = "RECEIVER_IMPOSTOR_ESCALATED",
            sessionId = sessionId,
            role = "RECEIVER",
            statusAfter = "IMPOSTOR",
            reason = reason,
            resultCode = "RED"
        )
        showOverlay("IMPOSTOR")
    }

    /**
     * The caller is named by contact name, else by a non-blank phone number, else by a fixed
     * fallback text.
     */
    internal fun buildNonVerifiableMessage(): String =
        "לא ניתן לאמת את השיחה מ־${callerDisplayName()}. המשך בזהירות"

    /**
     * The same warning without the caller's name, used as the accessibility description.
     */
    internal fun buildNonVerifiableVoiceMessage(): String =
        "לא ניתן לאמת את השיחה. המשך בזהירות"

    private fun callerDisplayName(): String =
        trustAnchorContactName ?: currentCallerPhone?.takeIf { it.isNotBlank() } ?: "מספר לא ידוע"

    /**
     * Codes not listed here get a generic fallback message.
     */
    private fun defaultMessageFor(code: String): String = when (code) {
        "TRUSTED", "VERIFIED" -> "השיחה עם ${callerDisplayName()} אומתה"
        "PARTIALLY_VERIFIED", "ACTIVE_PARTIALLY_VERIFIED" -> "השיחה עם ${callerDisplayName()} אומתה חלקית"
        "VERIFYING" -> "מאמת את השיחה עם ${callerDisplayName()}…"
        "REGISTERED_NOT_TRUSTED_CONTACT" -> "${callerDisplayName()} רשום בוריפרו אך אינו איש קשר מהימן"
        "CALLER_NOT_VERIFIABLE", "CONTACT_NOT_VERIFIABLE" -> buildNonVerifiableMessage()
        "IMPOSTOR", "SESSION_HIJACKED", "CRITICAL", "NOT_VERIFIED" ->
            "חשד להתחזות בשיחה עם ${callerDisplayName()}. מומלץ לנתק מיד"
        else -> "לא ניתן היה להשלים את אימות השיחה"
    }

    /**
     * Several codes share one background. Every code not listed, including the partial and
     * not-verifiable ones, gets the default.
     */
    private fun colorFor(code: String): Int = when (code) {
        "TRUSTED", "VERIFIED" -> 0xFF2E7D32.toInt()
        "IMPOSTOR", "SESSION_HIJACKED", "CRITICAL", "NOT_VERIFIED", "CALLER_DEVICE_MISMATCH",
        "DEVICE_MISMATCH", "SIGNATURE_REJECTED" -> 0xFFC62828.toInt()
        "VERIFYING" -> 0xFF1565C0.toInt()
        else -> 0xFFEF6C00.toInt()
    }

    /**
     * Ends the session named by id or leg; with neither (the cellular call went idle) every local
     * session and verification ends.
     */
    private fun endSessionLocal(sessionId: String?, callLegId: String?, reason: String) {
        // A given leg's verification is cancelled and removed from the map. With neither id, all
        // verification jobs are cancelled but stay in the map, where stopIfIdle ignores them once
        // they are inactive.
        callLegId?.let { verificationJobs.remove(it)?.cancel() }
        if (sessionId == null && callLegId == null) verificationJobs.values.forEach { it.cancel() }
        // Example: ending leg L1 while session A is on leg L1 and session B is on leg L2 ends only
        // A. With both ids null, every active session ends.
        val ended = activeSessionIds.filter {
            (sessionId == null && callLegId == null) || it == sessionId ||
                (callLegId != null && sessionRuntimes[it]?.callLegId == callLegId)
        }
        ended.forEach { id ->
            activeSessionIds.remove(id)
            sessionJobs.remove("poll:$id")?.cancel()
            sessionJobs.remove("watchdog:$id")?.cancel()
            // Each ended session is reported together with the sessions still open at that moment.
            reportLifecycleState(id, "ENDED", activeSessionIds.toList())
        }
        // Keeps activeSessionId on a live session, or sets it to null when none remain.
        if (activeSessionId in ended) activeSessionId = activeSessionIds.firstOrNull()
        Log.e(TAG, "Local session end reason=$reason ended=$ended remaining=$activeSessionIds")
        // The overlay is removed only when no session remains; otherwise the current overlay
        // stays.
        if (activeSessionIds.isEmpty()) {
            mainHandler.post { removeOverlay() }
            currentOverlayCode = null
        }
        stopIfIdle()
    }

    /**
     * The check runs on the main thread after queued overlay work, so an overlay posted just
     * before is already drawn and counts. If any condition is unmet the service keeps running
     * until a later call checks again.
     */
    private fun stopIfIdle() {
        mainHandler.post {
            if (keepAliveToken == null && activeSessionIds.isEmpty() && overlayView == null &&
                verificationJobs.values.none { it.isActive } && lifecycleReports.isEmpty()
            ) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    /**
     * The channel is created on every call. Creating an existing channel again does not reset the
     * user's settings for it.
     */
    private fun buildForegroundNotification(): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(FOREGROUND_CHANNEL_ID, "אימות שיחות", NotificationManager.IMPORTANCE_LOW)
            )
        }
        return NotificationCompat.Builder(this, FOREGROUND_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("וריפרו")
            .setContentText("אימות השיחה פעיל")
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TAG = "CALL_OVERLAY"
        /**
         * True for the lifetime of a service instance, from the first start command until
         * onDestroy.
         */
        @Volatile internal var running = false
        const val ACTION_KEEP_ALIVE_START = "com.solrodor.deepfakeapp.action.OUTGOING_VERIFICATION_KEEP_ALIVE_START"
        const val ACTION_KEEP_ALIVE_STOP = "com.solrodor.deepfakeapp.action.OUTGOING_VERIFICATION_KEEP_ALIVE_STOP"
        const val ACTION_SHOW_DIRECT_STATUS = "com.solrodor.deepfakeapp.action.SHOW_DIRECT_STATUS"
        const val ACTION_END_SESSION_LOCAL = "com.solrodor.deepfakeapp.action.END_SESSION_LOCAL"
        private const val FOREGROUND_CHANNEL_ID = "verifro_call_verification_v1"
        private const val FOREGROUND_NOTIFICATION_ID = 94001
        private const val STATUS_POLL_INTERVAL_MS = 2_000L
        private const val WATCHDOG_INTERVAL_MS = 5_000L
        private const val WATCHDOG_TIMEOUT_MS = 30_000L
        private const val VERIFYING_DEADLINE_MS = 45_000L
    }
}
