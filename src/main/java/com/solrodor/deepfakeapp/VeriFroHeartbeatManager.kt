/*
 * Keeps one signed heartbeat loop per call session. Each loop runs on a shared IO coroutine scope,
 * and all loops are tracked in a concurrent map keyed by the trimmed session id. Each round builds
 * a canonical payload from the session, the device, a per-session counter, a timestamp and a
 * device hash, then signs it and posts it. The response is classified so that only cryptographic
 * rejections remove the session and fire its callback. Start, stop, stop-all and the cryptographic
 * stop path all take the same object monitor, and a loop keeps running only while the map still
 * holds its exact state instance.
 */
package com.solrodor.deepfakeapp

import android.content.Context
import android.os.Build
import android.util.Log
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.CallHeartbeatRequest
import com.solrodor.deepfakeapp.security.CryptoManager
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * VeriFroHeartbeatManager — process-wide owner of all call session heartbeats.
 *
 * Each session gets its own heartbeat coroutine, keyed by sessionId, so stopping one
 * session never affects the others.
 *
 * Only cryptographic rejections (signature rejection, device mismatch, replay, impostor)
 * end a session's heartbeat. Technical, network and server failures are retried with backoff.
 *
 * Lifecycle states reported by callers are forwarded in the background; terminal states
 * stop the session's heartbeat.
 */
object VeriFroHeartbeatManager {

    /**
     * Wait after an accepted heartbeat, and also the upper cap for the failure backoff.
     */
    private const val HEARTBEAT_INTERVAL_MS = 25_000L
    /**
     * Only sent in the start event's metadata as max_consecutive_failures.
     */
    private const val MAX_CONSECUTIVE_FAILURES = 3

    /**
     * SupervisorJob keeps one failing child from cancelling its siblings, so an exception in one
     * session's loop or report leaves the other sessions running. The IO dispatcher carries the
     * blocking network and logging work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    internal class HeartbeatSessionState(
        val appContext: Context,
        val sessionId: String,
        val callerDeviceId: String,
        val source: String,
        val onPermanentFailure: ((String) -> Unit)?,
        @Volatile var callTraceId: String?,
        @Volatile var callLegId: String?,
    ) {
        // Assigned right after launch inside startOrKeepHeartbeat. The activity checks read it, so
        // a registration whose job is still null counts as inactive.
        @Volatile var job: Job? = null
        // Incremented before every attempt, failed ones included, so the first heartbeat carries 1
        // and no value repeats within a registration. A new registration starts again from 0.
        val counter = AtomicLong(0)
        // Reset to 0 on acceptance and incremented on any other outcome. Its value drives the
        // backoff.
        val consecutiveFailures = AtomicInteger(0)
        @Volatile var lifecycleState: String = "ACTIVE"
    }

    /**
     * The identity of the stored value is the ownership token. A loop whose state has been removed
     * or replaced here exits at its next check.
     */
    internal val sessions = ConcurrentHashMap<String, HeartbeatSessionState>()

    /**
     * Both continuity and transient failures keep the loop running with backoff. Only
     * CRYPTOGRAPHIC_FAILURE ends it.
     */
    private enum class HeartbeatOutcome {
        ACCEPTED,
        SERVER_REACHABLE_CONTINUITY_FAILURE,
        CRYPTOGRAPHIC_FAILURE,
        TRANSIENT_TECHNICAL_FAILURE
    }

    private data class HeartbeatResult(
        val outcome: HeartbeatOutcome,
        val reason: String
    )

    /**
     * Collapses each whitespace run to one space, trims, and keeps at most 1000 characters. It
     * returns null for null or blank input, so "  a\n\tb " becomes "a b" and "   " becomes null.
     */
    internal fun safeError(value: String?): String? =
        value
            ?.replace(Regex("\\s+"), " ")
            ?.trim()
            ?.take(1000)
            ?.takeIf { it.isNotBlank() }

    /**
     * Never blocks the caller. The log line and the forward both run later on the IO scope.
     */
    private fun reportClientEventAsync(
        state: HeartbeatSessionState,
        eventType: String,
        status: String? = null,
        reason: String? = null,
        attempt: Int? = null,
        elapsedMs: Long? = null,
        httpStatus: Int? = null,
        errorCode: String? = null,
        errorMessage: String? = null,
        metadata: Map<String, Any?>? = null,
    ) {
        // Work launched here keeps running even after the session's own loop has been cancelled,
        // so stop events still get sent.
        scope.launch {
            Log.e(
                "GLOBAL_HEARTBEAT",
                "Client event=$eventType session=${state.sessionId} status=$status reason=$reason " +
                    "attempt=$attempt elapsedMs=$elapsedMs httpStatus=$httpStatus errorCode=$errorCode " +
                    "errorMessage=${safeError(errorMessage)} metadata=$metadata"
            )
            // Fully qualified so the call reaches the package-level function. An unqualified call
            // would resolve to this member and recurse.
            com.solrodor.deepfakeapp.reportClientEventAsync(
                state, eventType, status, reason, attempt, elapsedMs, httpStatus, errorCode, errorMessage, metadata
            )
        }
    }

    /**
     * Starts a heartbeat for the session unless one is already active.
     *
     * A duplicate starter for an active session only fills in a missing trace or leg id and is
     * otherwise ignored. An inactive registration is replaced by a fresh one.
     */
    @Synchronized
    fun startOrKeepHeartbeat(
        context: Context,
        sessionId: String,
        callerDeviceId: String,
        source: String,
        onPermanentFailure: ((String) -> Unit)? = null,
        callTraceId: String? = null,
        callLegId: String? = null,
    ) {
        // Ids are trimmed here, so " s1" and "s1" share one map entry.
        val cleanSession = sessionId.trim()
        val cleanDevice = callerDeviceId.trim()
        val cleanSource = source.trim().ifBlank { "UNKNOWN_SOURCE" }

        // Rejected before the map is touched, so a blank id never gets registered.
        if (cleanSession.isBlank() || cleanDevice.isBlank()) {
            Log.e(
                "GLOBAL_HEARTBEAT",
                "Heartbeat start rejected because sessionId or callerDeviceId is blank source=$cleanSource"
            )
            return
        }

        val existing = sessions[cleanSession]
        val existingJob = existing?.job
        // A registration counts as live only when its job is active. An entry whose job finished
        // or was cancelled falls through and gets replaced.
        if (existing != null && existingJob?.isActive == true) {
            // Fills in a missing id but never overwrites one that is already set, so the first
            // non-blank trace id wins.
            if (existing.callTraceId.isNullOrBlank() && !callTraceId.isNullOrBlank()) {
                existing.callTraceId = callTraceId.trim()
            }
            if (existing.callLegId.isNullOrBlank() && !callLegId.isNullOrBlank()) {
                existing.callLegId = callLegId.trim()
            }
            Log.e(
                "GLOBAL_HEARTBEAT",
                "Heartbeat already active for session=$cleanSession. Ignoring duplicate starter " +
                    "source=$cleanSource existingSource=${existing.source} " +
                    "counter=${existing.counter.get()} lifecycle=${existing.lifecycleState}"
            )
            reportClientEventAsync(
                existing,
                eventType = "HEARTBEAT_DUPLICATE_START_IGNORED",
                status = "ACTIVE",
                reason = "ONE_PROCESS_OWNER_ALREADY_ACTIVE",
                metadata = mapOf(
                    "duplicate_source" to cleanSource,
                    "existing_source" to existing.source,
                    "current_counter" to existing.counter.get(),
                    "lifecycle_state" to existing.lifecycleState,
                ),
            )
            return
        }

        // Reached only when the stored registration exists but is not active.
        if (existing != null) {
            // The two-argument remove deletes the entry only if it still maps to this exact
            // instance.
            sessions.remove(cleanSession, existing)
            existingJob?.cancel()
        }

        val state = HeartbeatSessionState(
            appContext = context.applicationContext,
            sessionId = cleanSession,
            callerDeviceId = cleanDevice,
            source = cleanSource,
            onPermanentFailure = onPermanentFailure,
            callTraceId = callTraceId?.trim()?.takeIf { it.isNotBlank() },
            callLegId = callLegId?.trim()?.takeIf { it.isNotBlank() },
        )
        // Stored before the launch so that the loop's identity check passes on its first pass.
        sessions[cleanSession] = state

        Log.e(
            "GLOBAL_HEARTBEAT",
            "Starting independent heartbeat session=$cleanSession callerDeviceId=$cleanDevice " +
                "source=$cleanSource activeSessions=${sessions.size}"
        )
        reportClientEventAsync(
            state,
            eventType = "HEARTBEAT_MANAGER_STARTED",
            status = "ACTIVE",
            reason = "INDEPENDENT_SESSION_HEARTBEAT_STARTED",
            metadata = mapOf(
                "heartbeat_interval_ms" to HEARTBEAT_INTERVAL_MS,
                "max_consecutive_failures" to MAX_CONSECUTIVE_FAILURES,
                "active_session_count" to sessions.size,
            ),
        )

        // The loop condition checks both that the coroutine is active and that this state is still
        // registered. Removal by stopHeartbeat or stopAll therefore ends the loop even if a cancel
        // arrives late.
        state.job = scope.launch {
            Log.e("GLOBAL_HEARTBEAT", "Loop started session=$cleanSession source=$cleanSource")
            while (isActive && sessions[cleanSession] === state) {
                val result = sendHeartbeat(state)
                // The failure count after this attempt. For example, three failures in a row give
                // 1, 2, 3, and an acceptance resets it to 0.
                val failures = if (result.outcome == HeartbeatOutcome.ACCEPTED) {
                    state.consecutiveFailures.set(0)
                    0
                } else {
                    state.consecutiveFailures.incrementAndGet()
                }
                if (result.outcome == HeartbeatOutcome.ACCEPTED) {
                    Log.e("GLOBAL_HEARTBEAT", "Heartbeat success session=$cleanSession counter=${state.counter.get()}")
                } else {
                    Log.w("GLOBAL_HEARTBEAT", "Heartbeat failure session=$cleanSession count=$failures outcome=${result.outcome}")
                }
                // Only a cryptographic failure ends this session's heartbeat; other sessions are never touched.
                // Technical failures keep the session alive and retry with backoff.
                if (result.outcome == HeartbeatOutcome.CRYPTOGRAPHIC_FAILURE) {
                    val reason = "HEARTBEAT_CRYPTOGRAPHIC_FAILURE session=$cleanSession reason=${result.reason}"
                    Log.e("GLOBAL_HEARTBEAT", reason)
                    reportClientEventAsync(
                        state,
                        eventType = "HEARTBEAT_MANAGER_REJECTED",
                        status = "REJECTED",
                        reason = reason,
                        attempt = failures,
                        metadata = mapOf(
                            "counter" to state.counter.get(),
                            "lifecycle_state" to state.lifecycleState,
                            "retired_session_affects_other_sessions" to false,
                        ),
                    )
                    // Uses the same monitor that the @Synchronized methods lock, so the nested
                    // stopHeartbeat call re-enters it. If a stop or a restart has already replaced
                    // this state, the loop returns without firing the callback.
                    synchronized(VeriFroHeartbeatManager) {
                        if (sessions[cleanSession] !== state) return@launch
                        // Cancels this very job, but execution continues until the next suspension
                        // point, so the callback below still runs.
                        stopHeartbeat(cleanSession, reason)
                    }
                    // Invoked outside the lock on an IO thread. It is called once per registration
                    // because the loop returns right after.
                    state.onPermanentFailure?.invoke(reason)
                    return@launch
                }
                // Logged only. The session stays registered and retries exactly like a transient
                // failure.
                if (result.outcome == HeartbeatOutcome.SERVER_REACHABLE_CONTINUITY_FAILURE) {
                    Log.w(
                        "GLOBAL_HEARTBEAT",
                        "Heartbeat server-reachable continuity fault session=$cleanSession " +
                            "reason=${result.reason}; keeping authenticated session alive"
                    )
                }
                // On failure the wait is 2.5 s times the failure count, clamped between 10 s and
                // 25 s. Failures 1 to 4 wait 10 s, the 5th waits 12.5 s, and from the 10th on each
                // waits 25 s.
                val backoffMs = if (result.outcome == HeartbeatOutcome.ACCEPTED) {
                    HEARTBEAT_INTERVAL_MS
                } else {
                    (HEARTBEAT_INTERVAL_MS * 0.1 * failures)
                        .toLong()
                        .coerceIn(10_000L, HEARTBEAT_INTERVAL_MS)
                }
                // Cancellation interrupts this delay, so a stop takes effect without waiting for
                // the full interval.
                delay(backoffMs)
            }
            Log.e("GLOBAL_HEARTBEAT", "Loop exited session=$cleanSession activeSessions=${sessions.size}")
        }
    }

    /**
     * Stops only the heartbeat loop for one specific session.
     * NEVER affects other sessions. Safe to call from any number of teardown paths.
     */
    @Synchronized
    fun stopHeartbeat(sessionId: String, reason: String) {
        // Trimmed the same way as in startOrKeepHeartbeat, so either form of the id reaches the
        // same entry.
        val cleanSession = sessionId.trim()
        if (cleanSession.isBlank()) return

        // Removing first makes repeated calls cheap: a second stop finds nothing, logs, and
        // reports no event.
        val state = sessions.remove(cleanSession) ?: run {
            Log.e(
                "GLOBAL_HEARTBEAT",
                "Session-specific stop ignored because no heartbeat is active session=$cleanSession reason=$reason"
            )
            return
        }

        Log.e(
            "GLOBAL_HEARTBEAT",
            "Stopping only heartbeat session=$cleanSession reason=$reason " +
                "counter=${state.counter.get()} lifecycle=${state.lifecycleState} " +
                "otherSessionsRemain=${sessions.size}"
        )
        // The stop event is queued before the cancel. It runs as its own scope child, so it is not
        // cancelled along with the loop.
        reportClientEventAsync(
            state,
            eventType = "HEARTBEAT_MANAGER_STOPPED",
            status = "STOPPED",
            reason = reason,
            metadata = mapOf(
                "final_counter" to state.counter.get(),
                "final_failure_count" to state.consecutiveFailures.get(),
                "lifecycle_state" to state.lifecycleState,
                "remaining_active_session_count" to sessions.size,
            ),
        )
        // The job may still be null if the launch never assigned it; the removal above is what
        // makes the loop exit.
        state.job?.cancel()
    }

    fun stopSession(sessionId: String, reason: String) = stopHeartbeat(sessionId, reason)

    /**
     * Stops heartbeats for a specific set of sessionIds.
     * Does NOT call stopAll(); all other sessions keep running.
     */
    fun stopHeartbeatsForSessions(sessionIds: Collection<String>, reason: String) {
        // Ids are trimmed and deduplicated first, so " a" and "a" cause one stop. Each stop takes
        // the monitor separately, so sessions started in between are not affected.
        sessionIds
            .asSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .forEach { stopHeartbeat(it, reason) }
    }

    /**
     * Any of these states stops the session's heartbeat with the reason LIFECYCLE_<state>.
     */
    internal val terminalLifecycleStates = setOf(
        "DISCONNECTED",
        "ENDED",
        "CALL_ENDED",
        "LEG_ENDED",
    )
    /**
     * These are recorded and reported but leave the loop running. A state outside both sets is
     * rejected.
     */
    private val nonTerminalLifecycleStates = setOf(
        "DIALING",
        "RINGING",
        "ACTIVE",
        "HOLD",
        "RESUMED",
        "CALL_WAITING",
        "CALL_WAITING_ENDED",
        "CONFERENCE_STARTED",
        "CONFERENCE_ACTIVE",
        "CONFERENCE_PARTICIPANT_ADDED",
        "CONFERENCE_PARTICIPANT_REMOVED",
    )

    /**
     * Records a lifecycle state on the session, reports it in the background and stops the
     * session's heartbeat when the state is terminal.
     */
    fun reportLifecycleState(
        context: Context,
        sessionId: String,
        callerDeviceId: String,
        lifecycleState: String,
        source: String,
        callTraceId: String? = null,
        callLegId: String? = null,
        relatedSessionIds: List<String>? = null,
        metadata: Map<String, Any?>? = null,
    ) {
        val cleanSession = sessionId.trim()
        val cleanDevice = callerDeviceId.trim()
        // Upper-cased with Locale.US, so "ended" matches ENDED, while "connected" becomes
        // CONNECTED, which is in neither set, and is rejected.
        val cleanState = lifecycleState.trim().uppercase(Locale.US)
        if (cleanSession.isBlank() || cleanDevice.isBlank() || cleanState !in (nonTerminalLifecycleStates + terminalLifecycleStates)) {
            Log.e("GLOBAL_HEARTBEAT", "Lifecycle report rejected session=$cleanSession state=$cleanState source=$source")
            return
        }

        // May be null when no heartbeat is registered. The report is still sent, but with no
        // counter and with only the caller's ids.
        val state = sessions[cleanSession]
        if (state != null) {
            state.lifecycleState = cleanState
            if (state.callTraceId.isNullOrBlank() && !callTraceId.isNullOrBlank()) {
                state.callTraceId = callTraceId.trim()
            }
            if (state.callLegId.isNullOrBlank() && !callLegId.isNullOrBlank()) {
                state.callLegId = callLegId.trim()
            }
        }
        Log.e(
            "GLOBAL_HEARTBEAT",
            "Lifecycle state=$cleanState session=$cleanSession source=$source " +
                "heartbeatActive=${isHeartbeatActive(cleanSession)} activeSessions=${sessions.size}"
        )

        // Ids already stored on the session take precedence over the ones passed in.
        val reportTraceId = state?.callTraceId ?: callTraceId
        val reportLegId = state?.callLegId ?: callLegId
        // Captures the state reference taken above. The report can therefore run after the stop
        // below and still read the final counter.
        scope.launch {
            Log.e(
                "GLOBAL_HEARTBEAT",
                "Lifecycle report session=$cleanSession callerDeviceId=$cleanDevice state=$cleanState " +
                    "terminal=${cleanState in terminalLifecycleStates} callTraceId=$reportTraceId " +
                    "callLegId=$reportLegId relatedSessions=$relatedSessionIds source=$source " +
                    "counter=${state?.counter?.get()} metadata=$metadata"
            )
            // Fully qualified for the same reason as the client-event forward: it reaches the
            // package-level function, not this member.
            com.solrodor.deepfakeapp.reportLifecycleState(
                context.applicationContext, cleanSession, cleanDevice, cleanState, reportTraceId, reportLegId,
                relatedSessionIds, source, state, metadata
            )
        }

        // For example, a report of CALL_ENDED leads to stopHeartbeat(session,
        // "LIFECYCLE_CALL_ENDED").
        if (cleanState in terminalLifecycleStates) {
            stopHeartbeat(cleanSession, "LIFECYCLE_$cleanState")
        } else {
            state?.lifecycleState = cleanState
        }
    }

    /**
     * True only for a registered session whose job is running.
     */
    fun isHeartbeatActive(sessionId: String): Boolean = sessions[sessionId.trim()]?.job?.isActive == true

    /**
     * Entries that are registered but have a null or finished job are left out.
     */
    fun activeSessionIds(): Set<String> =
        sessions.entries
            .filter { it.value.job?.isActive == true }
            .map { it.key }
            .toSet()

    fun activeHeartbeatCount(): Int = activeSessionIds().size

    /**
     * Stops ALL heartbeat loops at once. Single sessions are stopped with
     * stopHeartbeat(sessionId) or stopHeartbeatsForSessions(sessionIds).
     */
    @Synchronized
    fun stopAll(reason: String) {
        // Takes a snapshot before clearing, so every loop fails its identity check while the
        // events are still built from the old states.
        val activeStates = sessions.values.toList()
        sessions.clear()
        val sessionIds = activeStates.map { it.sessionId }

        Log.e(
            "GLOBAL_HEARTBEAT",
            "GLOBAL heartbeat stop requested reason=$reason sessions=${sessionIds.sorted()}"
        )
        activeStates.forEach { state ->
            reportClientEventAsync(
                state,
                eventType = "HEARTBEAT_GLOBAL_STOP",
                status = "STOPPED",
                reason = reason,
                metadata = mapOf(
                    "final_counter" to state.counter.get(),
                    "lifecycle_state" to state.lifecycleState,
                    "global_stop" to true,
                ),
            )
            state.job?.cancel()
        }
    }

    /**
     * Always returns a result unless the coroutine is cancelled, and the caller updates the
     * failure count from it.
     */
    private suspend fun sendHeartbeat(state: HeartbeatSessionState): HeartbeatResult {
        val counter = state.counter.incrementAndGet()
        val startedAt = System.currentTimeMillis()
        // Any exception other than cancellation, including one thrown while signing or hashing, is
        // reported as transient with server_reachable=false, so it never ends the session.
        return try {
            val timestamp = startedAt.toString()
            // Built only from Build fields, so every round on the same device and build yields the
            // same 64-character lowercase hex string.
            val deviceStateHash = calculateDeviceStateHash()
            // Colon-joined, for example "s1:d1:7:<timestamp>:<hash>". Signing and the request use
            // the same counter and timestamp values.
            val payload = canonicalHeartbeatPayload(state.sessionId, state.callerDeviceId, counter, timestamp, deviceStateHash)
            val signature = CryptoManager.signData(payload)
            val response = ApiClient.getApiService(state.appContext).submitCallHeartbeat(
                state.sessionId,
                CallHeartbeatRequest(
                    state.callerDeviceId,
                    counter,
                    timestamp,
                    signature,
                    deviceStateHash,
                    mapOf(
                        "source" to state.source,
                        "platform" to "android",
                        "phase" to "heartbeat",
                        "manager" to "VeriFroHeartbeatManager",
                        "lifecycle_state" to state.lifecycleState,
                        "call_trace_id" to state.callTraceId,
                        "call_leg_id" to state.callLegId,
                    ),
                ),
            )
            val elapsed = System.currentTimeMillis() - startedAt
            val body = response.body()
            // Blank or missing fields become empty strings, so the acceptance and marker checks
            // below never see null.
            val authenticationState = body?.authentication_state?.trim()?.uppercase(Locale.US).orEmpty()
            val responseStatus = body?.status?.trim()?.uppercase(Locale.US).orEmpty()
            // Falls back to HEARTBEAT_NOT_ACCEPTED for a 2xx reply without a reason, and to
            // HTTP_<code> otherwise, for example HTTP_503.
            val responseReason = body?.reason
                ?.trim()
                ?.uppercase(Locale.US)
                ?.takeIf { it.isNotBlank() }
                ?: if (response.isSuccessful) "HEARTBEAT_NOT_ACCEPTED" else "HTTP_${response.code()}"

            if (!response.isSuccessful) {
                // Reads the error body as text and normalises it with safeError.
                val errorBody = safeError(response.errorBody()?.string())
                reportClientEventAsync(
                    state,
                    eventType = "HEARTBEAT_HTTP_REJECTED",
                    status = "FAILED",
                    reason = responseReason,
                    attempt = state.consecutiveFailures.get() + 1,
                    elapsedMs = elapsed,
                    httpStatus = response.code(),
                    errorMessage = errorBody,
                    metadata = mapOf(
                        "counter" to counter,
                        "lifecycle_state" to state.lifecycleState,
                        "server_reachable" to true,
                    ),
                )
                // The error body is appended to the reason, so markers found only in the body text
                // still count.
                val outcome = classifyRejectedHeartbeat(
                    response.code(),
                    responseStatus,
                    authenticationState,
                    "$responseReason ${errorBody.orEmpty()}",
                )
                return HeartbeatResult(outcome, responseReason)
            }

            // Any one of these signals is enough. For example, a 200 reply with heartbeat_accepted
            // true is accepted even when both state fields are blank.
            val accepted = authenticationState in setOf("VERIFIED", "TRUSTED") ||
                responseStatus in setOf("VERIFIED", "TRUSTED", "ACTIVE_VERIFIED") ||
                body?.heartbeat_accepted == true
            if (!accepted) {
                reportClientEventAsync(
                    state,
                    eventType = "HEARTBEAT_RESPONSE_NOT_VERIFIED",
                    status = responseStatus.ifBlank { authenticationState.ifBlank { "UNKNOWN" } },
                    reason = responseReason,
                    attempt = state.consecutiveFailures.get() + 1,
                    elapsedMs = elapsed,
                    httpStatus = response.code(),
                    metadata = mapOf(
                        "counter" to counter,
                        "authentication_state" to authenticationState,
                        "heartbeat_accepted" to body?.heartbeat_accepted,
                        "lifecycle_state" to state.lifecycleState,
                        "server_reachable" to true,
                    ),
                )
                // A 2xx reply that lacks every acceptance signal is classified here. Without
                // markers, its status code below 500 makes it a continuity failure.
                val outcome = classifyRejectedHeartbeat(
                    response.code(),
                    responseStatus,
                    authenticationState,
                    responseReason,
                )
                return HeartbeatResult(outcome, responseReason)
            }

            return HeartbeatResult(HeartbeatOutcome.ACCEPTED, "HEARTBEAT_ACCEPTED")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val elapsed = System.currentTimeMillis() - startedAt
            val errorMessage = safeError(error.message ?: error.javaClass.simpleName)
            reportClientEventAsync(
                state,
                eventType = "HEARTBEAT_CLIENT_EXCEPTION",
                status = "DEGRADED",
                reason = "CLIENT_EXCEPTION",
                attempt = state.consecutiveFailures.get() + 1,
                elapsedMs = elapsed,
                errorCode = error.javaClass.simpleName,
                errorMessage = errorMessage,
                metadata = mapOf(
                    "counter" to counter,
                    "lifecycle_state" to state.lifecycleState,
                    "server_reachable" to false,
                    "red_escalation_allowed" to false,
                ),
            )
            // Reported with server_reachable false and red_escalation_allowed false.
            HeartbeatResult(HeartbeatOutcome.TRANSIENT_TECHNICAL_FAILURE, "CLIENT_EXCEPTION")
        }
    }

    /**
     * Precedence decides the outcome: a cryptographic marker wins over any status code; otherwise
     * a status below 500 and outside the listed codes, with no transient marker, means continuity
     * failure, and everything else is transient.
     */
    private fun classifyRejectedHeartbeat(
        httpStatus: Int,
        status: String,
        authenticationState: String,
        reason: String,
    ): HeartbeatOutcome {
        // Markers are matched as substrings, so a reason like INVALID_SIGNATURE_FORMAT contains
        // INVALID_SIGNATURE and counts as cryptographic.
        val normalized = "$status $authenticationState $reason".uppercase(Locale.US)
        val cryptographicMarkers = listOf(
            "SIGNATURE_REJECTED",
            "INVALID_SIGNATURE",
            "SIGNATURE_MISMATCH",
            "DEVICE_MISMATCH",
            "PUBLIC_KEY_MISMATCH",
            "PHONE_BINDING_DEVICE_MISMATCH",
            "REPLAY_DETECTED",
            "COUNTER_REPLAY",
            "SESSION_HIJACKED",
            "IMPOSTOR",
            "CRYPTOGRAPHIC_FAILURE",
        )
        if (cryptographicMarkers.any { it in normalized }) {
            return HeartbeatOutcome.CRYPTOGRAPHIC_FAILURE
        }

        val transientMarkers = listOf(
            "TIMEOUT",
            "EXPIRED",
            "RATE_LIMIT",
            "SERVER_ERROR",
            "SERVICE_UNAVAILABLE",
            "SESSION_NOT_FOUND",
            "SESSION_ENDED",
            "CALL_ENDED",
            "CANCELLED",
            "CLOCK_DRIFT",
            "ATTESTATION",
        )
        // For example, a 400 with reason BAD_PAYLOAD is a continuity failure, a 403 is transient
        // whatever its reason, and a 200 that was not accepted, with reason
        // HEARTBEAT_NOT_ACCEPTED, is a continuity failure.
        return if (httpStatus < 500 && httpStatus !in setOf(0, 401, 403, 404, 408, 425, 429) &&
            transientMarkers.none { it in normalized }
        ) {
            HeartbeatOutcome.SERVER_REACHABLE_CONTINUITY_FAILURE
        } else {
            HeartbeatOutcome.TRANSIENT_TECHNICAL_FAILURE
        }
    }

    private fun canonicalHeartbeatPayload(
        sessionId: String,
        callerDeviceId: String,
        counter: Long,
        timestamp: String,
        deviceStateHash: String,
    ): String = listOf(sessionId, callerDeviceId, counter.toString(), timestamp, deviceStateHash).joinToString(":")

    /**
     * A null Build field becomes an empty segment, which keeps the number of colon-separated
     * fields fixed at six.
     */
    private fun calculateDeviceStateHash(): String {
        val stableDeviceState = listOf(
            Build.MANUFACTURER ?: "",
            Build.MODEL ?: "",
            Build.DEVICE ?: "",
            Build.BRAND ?: "",
            Build.PRODUCT ?: "",
            Build.FINGERPRINT ?: "",
        ).joinToString(":")
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(stableDeviceState.toByteArray(Charsets.UTF_8))
        // Masking with 0xFF turns signed bytes into 0 to 255, so each byte is written as exactly
        // two hex digits.
        return digest.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xFF) }
    }
}
