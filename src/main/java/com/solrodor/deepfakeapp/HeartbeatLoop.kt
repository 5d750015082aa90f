/*
 * Runs one session's heartbeat cycle as a coroutine: it waits 25 seconds, sends a heartbeat
 * through VeriFroHeartbeatManager, sorts the outcome, and repeats while the coroutine is active
 * and the shared sessions map still holds this exact state object under the id. Accepted beats
 * reset the failure counter. Transient failures are reported but also reset it. Server-reachable
 * failures on a non-terminal session count up to three before the permanent-failure callback
 * fires. A cryptographic failure ends the loop at once. The finally block removes the map entry
 * only if it still belongs to this state, so a newer session registered under the same id is left
 * in place.
 */
package com.solrodor.deepfakeapp

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * As a CoroutineScope extension, isActive reads the caller's job. Cancelling that job interrupts
 * either delay, and the finally block still runs.
 */
internal suspend fun CoroutineScope.heartbeatLoop(
    cleanSessionId: String,
    state: VeriFroHeartbeatManager.HeartbeatSessionState,
    cleanSource: String
) {
    // The first heartbeat goes out only after one full interval, not at start.
    delay(25_000L)
    try {
        // The identity check (===) stops the loop once the entry is removed or replaced by a
        // different state object for the same id.
        while (isActive && VeriFroHeartbeatManager.sessions[cleanSessionId] === state) {
            val result = VeriFroHeartbeatManager.sendHeartbeat(state)
            // This is read after the send, so it reflects the lifecycle at response time. Sessions
            // in a terminal state never count failures or fire callbacks.
            val activeSession = state.lifecycleState !in
                VeriFroHeartbeatManager.terminalLifecycleStates
            when (result.outcome) {
                VeriFroHeartbeatManager.HeartbeatOutcome.ACCEPTED -> {
                    state.consecutiveFailures.set(0)
                }

                VeriFroHeartbeatManager.HeartbeatOutcome.TRANSIENT_TECHNICAL_FAILURE -> {
                    // Resetting here means a transient failure breaks a run of server-confirmed
                    // failures. For example, the sequence fail, transient, fail leaves the count
                    // at 1, not 2.
                    state.consecutiveFailures.set(0)
                    VeriFroHeartbeatManager.reportClientEventAsync(
                        state = state,
                        eventType = "HEARTBEAT_TRANSIENT_FAILURE_IGNORED",
                        eventStatus = "DEGRADED",
                        message = result.reason,
                        metadata = mapOf(
                            "counter" to state.counter.get(),
                            "lifecycle_state" to state.lifecycleState,
                            "red_escalation_allowed" to false
                        )
                    )
                }

                VeriFroHeartbeatManager.HeartbeatOutcome.SERVER_REACHABLE_CONTINUITY_FAILURE -> {
                    // On a terminal session a continuity failure ends the loop quietly, and the
                    // return still passes through the finally cleanup.
                    if (!activeSession) {
                        state.consecutiveFailures.set(0)
                        return
                    }
                    // Successive failures give counts of 1 and 2, and each is only reported. The
                    // third count reaches the threshold below.
                    val failureCount = state.consecutiveFailures.incrementAndGet()
                    Log.e(
                        "GLOBAL_HEARTBEAT",
                        "Server-confirmed heartbeat continuity failure count=$failureCount/3 " +
                            "session=$cleanSessionId source=$cleanSource lifecycle=${state.lifecycleState} reason=${result.reason}"
                    )
                    VeriFroHeartbeatManager.reportClientEventAsync(
                        state = state,
                        eventType = "HEARTBEAT_SERVER_REACHABLE_FAILURE",
                        eventStatus = "FAILED",
                        message = result.reason,
                        consecutiveFailures = failureCount,
                        metadata = mapOf(
                            "max_consecutive_failures" to 3,
                            "heartbeat_interval_ms" to 25_000L,
                            "counter" to state.counter.get(),
                            "lifecycle_state" to state.lifecycleState,
                            "server_reachable" to true
                        )
                    )

                    // On the third consecutive failure, both the per-failure event above and this
                    // permanent-failure event are sent before the callback runs.
                    if (failureCount >= 3) {
                        VeriFroHeartbeatManager.reportClientEventAsync(
                            state = state,
                            eventType = "HEARTBEAT_PERMANENT_FAILURE",
                            eventStatus = "FAILED",
                            message = "THREE_CONSECUTIVE_SERVER_CONFIRMED_HEARTBEAT_FAILURES",
                            consecutiveFailures = failureCount,
                            metadata = mapOf(
                                "counter" to state.counter.get(),
                                "lifecycle_state" to state.lifecycleState,
                                "server_reachable" to true,
                                "interval_ms" to 25_000L,
                                "other_active_sessions" to
                                    VeriFroHeartbeatManager.sessions.keys
                                        .filterNot { it == cleanSessionId }
                                        .sorted()
                            )
                        )
                        // A throwing callback is logged and swallowed so the exception does not
                        // escape the coroutine. The loop returns either way.
                        try {
                            state.onPermanentFailure?.invoke(
                                "THREE_CONSECUTIVE_SERVER_CONFIRMED_HEARTBEAT_FAILURES"
                            )
                        } catch (e: Exception) {
                            Log.e(
                                "GLOBAL_HEARTBEAT",
                                "Permanent-failure callback failed session=$cleanSessionId",
                                e
                            )
                        }
                        return
                    }
                }

                VeriFroHeartbeatManager.HeartbeatOutcome.CRYPTOGRAPHIC_FAILURE -> {
                    // The count is set to 3 whether or not the session is active, so the end
                    // report's final_failure_count shows 3. The event itself passes
                    // consecutiveFailures = 1.
                    state.consecutiveFailures.set(3)
                    if (activeSession) {
                        VeriFroHeartbeatManager.reportClientEventAsync(
                            state = state,
                            eventType = "HEARTBEAT_CRYPTOGRAPHIC_FAILURE",
                            eventStatus = "FAILED",
                            message = result.reason,
                            metadata = mapOf(
                                "counter" to state.counter.get(),
                                "lifecycle_state" to state.lifecycleState,
                                "red_escalation_allowed" to true,
                                "immediate" to true
                            ),
                            consecutiveFailures = 1
                        )
                        try {
                            state.onPermanentFailure?.invoke(result.reason)
                        } catch (e: Exception) {
                            Log.e(
                                "GLOBAL_HEARTBEAT",
                                "Cryptographic-failure callback failed session=$cleanSessionId",
                                e
                            )
                        }
                    }
                    // The loop always ends here, even for a terminal session where nothing is
                    // reported or invoked.
                    return
                }
            }

            // The loop waits a fixed interval after every outcome that does not end it, including
            // transient failures, with no backoff.
            delay(25_000L)
        }
    } finally {
        // Only the loop that still owns the session entry cleans it up and reports the end.
        val removed = VeriFroHeartbeatManager.sessions.remove(cleanSessionId, state)
        // Only when this call removed the entry are the log line and the STOPPED event emitted. A
        // loop that lost ownership stays silent.
        if (removed) {
            // remainingSessions is read after the removal, so it excludes this session.
            Log.e(
                "GLOBAL_HEARTBEAT",
                "Heartbeat loop ended session=$cleanSessionId source=$cleanSource " +
                    "counter=${state.counter.get()} lifecycle=${state.lifecycleState} remainingSessions=${VeriFroHeartbeatManager.sessions.size}"
            )
            VeriFroHeartbeatManager.reportClientEventAsync(
                state = state,
                eventType = "HEARTBEAT_MANAGER_ENDED",
                eventStatus = "STOPPED",
                message = "HEARTBEAT_LOOP_ENDED",
                metadata = mapOf(
                    "final_counter" to state.counter.get(),
                    "final_failure_count" to state.consecutiveFailures.get(),
                    "lifecycle_state" to state.lifecycleState,
                    "remaining_active_session_count" to VeriFroHeartbeatManager.sessions.size
                )
            )
        }
    }
}
