package com.solrodor.deepfakeapp

import android.util.Log
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.CallClientEventRequest
import java.util.UUID

/**
 * Sends one diagnostic event for the caller side and never throws: a non-2xx response or any
 * exception is only logged, so callers get no signal of failure.
 */
private suspend fun reportClientEventAsync(
    state: VeriFroHeartbeatManager.HeartbeatSessionState,
    eventType: String,
    status: String,
    reason: String,
    attempt: Int?,
    elapsedMs: Long?,
    httpStatus: Int?,
    errorCode: String?,
    errorMessage: String?,
    metadata: Map<String, Any?>?
) {
    try {
        val apiService = ApiClient.getApiService(state.appContext)
        // Each call gets a fresh random event_id and the current epoch milliseconds as a string,
        // so retries of the same event are sent as distinct events.
        val request = CallClientEventRequest(
            event_type = eventType,
            device_id = state.callerDeviceId,
            session_id = state.sessionId,
            event_id = UUID.randomUUID().toString(),
            timestamp = System.currentTimeMillis().toString(),
            call_trace_id = state.callTraceId,
            call_leg_id = state.callLegId,
            side = "CALLER",
            lifecycle_state = state.lifecycleState,
            status = status,
            reason = reason,
            attempt = attempt,
            elapsed_ms = elapsedMs,
            http_status = httpStatus,
            error_code = errorCode,
            error_message = VeriFroHeartbeatManager.safeError(errorMessage),
            metadata = metadata
        )

        // The error body is passed through safeError before logging.
        val response = apiService.reportCallClientEvent(request)
        if (!response.isSuccessful) {
            Log.e(
                "GLOBAL_HEARTBEAT",
                "Client diagnostic event failed event=$eventType session=${state.sessionId} code=${response.code()} error=${VeriFroHeartbeatManager.safeError(response.errorBody()?.string())}"
            )
        }

    } catch (e: Exception) {
        Log.e(
            "GLOBAL_HEARTBEAT",
            "Client diagnostic event exception event=$eventType session=${state.sessionId}",
            e
        )
    }
}
