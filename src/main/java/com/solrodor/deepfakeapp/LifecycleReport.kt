/*
 * Builds a call lifecycle event for one session, sends it to the backend and logs the outcome.
 * Related session IDs are cleaned first. The metadata merges fields read from
 * VeriFroHeartbeatManager's shared state with the caller's own entries. A successful response's
 * lifecycle policy is only written to the log. Exceptions are caught and logged rather than
 * rethrown.
 */
package com.solrodor.deepfakeapp

import android.content.Context
import android.util.Log
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.CallLifecycleEventRequest

internal suspend fun reportLifecycleState(
    appContext: Context,
    cleanSessionId: String,
    cleanDeviceId: String,
    normalizedState: String,
    eventTraceId: String?,
    eventLegId: String?,
    relatedSessionIds: List<String>?,
    source: String,
    currentState: VeriFroHeartbeatManager.HeartbeatSessionState?,
    metadata: Map<String, Any?>?
) {
    try {
        val apiService = ApiClient.getApiService(appContext)
        // A null list stays null, so the request carries no list; for example [" a", "a", ""]
        // becomes ["a"].
        val cleanRelatedSessionIds = relatedSessionIds
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            ?.distinct()

        val lifecycleMetadata = mutableMapOf<String, Any?>(
            "source" to source,
            "manager" to "VeriFroHeartbeatManager",
            "heartbeat_active_before_policy" to (currentState?.job?.isActive == true),
            "active_session_count" to VeriFroHeartbeatManager.sessions.size,
            "terminal_state" to (normalizedState in VeriFroHeartbeatManager.terminalLifecycleStates)
        )

        // Caller entries are added after the defaults, so a caller key such as "source" replaces
        // the built-in value.
        if (!metadata.isNullOrEmpty()) {
            lifecycleMetadata.putAll(metadata)
        }

        val request = CallLifecycleEventRequest(
            device_id = cleanDeviceId,
            lifecycle_state = normalizedState,
            timestamp = System.currentTimeMillis().toString(),
            call_trace_id = eventTraceId,
            call_leg_id = eventLegId,
            related_session_ids = cleanRelatedSessionIds,
            metadata = lifecycleMetadata
        )

        val response = apiService.reportCallLifecycleEvent(
            sessionId = cleanSessionId,
            request = request
        )

        if (response.isSuccessful) {
            // The policy flags are only logged; this function does not act on them.
            val policy = response.body()?.lifecycle_policy
            Log.e(
                "GLOBAL_HEARTBEAT",
                "Lifecycle report accepted session=$cleanSessionId state=$normalizedState keepHeartbeat=${policy?.keep_heartbeat} stopThisSessionOnly=${policy?.stop_this_session_only} stopOtherSessions=${policy?.stop_other_sessions}"
            )
        } else {
            Log.e(
                "GLOBAL_HEARTBEAT",
                "Lifecycle report failed session=$cleanSessionId state=$normalizedState code=${response.code()} error=${VeriFroHeartbeatManager.safeError(response.errorBody()?.string())}"
            )
        }

    } catch (e: Exception) {
        // Failures from getting the service, from the call itself or from reading the error body
        // all end here and are only logged.
        Log.e(
            "GLOBAL_HEARTBEAT",
            "Lifecycle report exception session=$cleanSessionId state=$normalizedState",
            e
        )
    }
}
