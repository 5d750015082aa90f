/*
 * Sends one diagnostic client event to the server's call-client-event endpoint and fails quietly:
 * a non-success HTTP answer or an exception is only logged, so callers on the call path never get
 * an error back. reportClientEventTask takes every field as a parameter and is the coroutine body
 * that OutgoingVerificationManager.reportClientEvent launches on its shared scope.
 * reportClientEventAsync takes the device, session, trace, leg and lifecycle state from a
 * heartbeat session state and makes its own event id. Both set the side to CALLER, take the
 * timestamp as wall-clock milliseconds turned into a string, and pass error text through a
 * redaction helper before sending.
 */
package com.solrodor.deepfakeapp

import android.content.Context
import android.util.Log

import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.CallClientEventRequest
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

/**
 * The event id is passed in rather than created here, because reportClientEvent fixes it as
 * "android-<uuid>" before it launches this task. The displayed color is only sent on this path.
 */
internal suspend fun reportClientEventTask(
    appContext: Context,
    eventType: String,
    deviceId: String,
    sessionId: String?,
    clientEventId: String,
    callTraceId: String?,
    callLegId: String?,
    callState: String?,
    displayedColor: String?,
    status: String?,
    reason: String?,
    attempt: Int?,
    elapsedMs: Long?,
    httpStatus: Int?,
    errorCode: String?,
    errorMessage: String?,
    metadata: Map<String, Any?>?,
) {
    try {
        val api = ApiClient.getApiService(appContext)
        val response = api.reportCallClientEvent(
            CallClientEventRequest(
                event_type = eventType,
                device_id = deviceId,
                session_id = sessionId,
                event_id = clientEventId,
                timestamp = System.currentTimeMillis().toString(),
                call_trace_id = callTraceId,
                call_leg_id = callLegId,
                side = "CALLER",
                lifecycle_state = callState,
                displayed_color = displayedColor,
                status = status,
                reason = reason,
                attempt = attempt,
                elapsed_ms = elapsedMs,
                http_status = httpStatus,
                error_code = errorCode,
                error_message = OutgoingVerificationManager.safeError(errorMessage),
                metadata = metadata
            )
        )
        // A non-success response is logged with its status code and the redacted error body.
        // Nothing is retried or thrown, so one lost event never changes the verification flow that
        // reported it.
        if (!response.isSuccessful) {
            Log.e(
                "CALL_REDIRECTION_DIAGNOSTIC",
                "Client event failed type=$eventType session=$sessionId code=${response.code()} error=${OutgoingVerificationManager.safeError(response.errorBody()?.string())}"
            )
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the launching coroutine can finish cancelling. Without this
        // catch, the generic catch below would log cancellation as a failed event.
        throw e
    } catch (e: Exception) {
        Log.e(
            "CALL_REDIRECTION_DIAGNOSTIC",
            "Client event exception type=$eventType session=$sessionId",
            e
        )
    }
}

/**
 * This is the heartbeat-side variant. Each call creates a fresh random UUID as the event id, so
 * two calls with identical arguments are sent as two distinct events. It sets no displayed color.
 */
internal suspend fun reportClientEventAsync(
    state: VeriFroHeartbeatManager.HeartbeatSessionState,
    eventType: String,
    status: String?,
    reason: String?,
    attempt: Int?,
    elapsedMs: Long?,
    httpStatus: Int?,
    errorCode: String?,
    errorMessage: String?,
    metadata: Map<String, Any?>?
) {
    try {
        val apiService = ApiClient.getApiService(state.appContext)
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

        val response = apiService.reportCallClientEvent(request)
        if (!response.isSuccessful) {
            Log.e(
                "GLOBAL_HEARTBEAT",
                "Client diagnostic event failed event=$eventType session=${state.sessionId} code=${response.code()} error=${VeriFroHeartbeatManager.safeError(response.errorBody()?.string())}"
            )
        }

    } catch (e: Exception) {
        // Failures are logged under the heartbeat tag and are not passed on, so a heartbeat loop
        // that reports an event keeps running.
        Log.e(
            "GLOBAL_HEARTBEAT",
            "Client diagnostic event exception event=$eventType session=${state.sessionId}",
            e
        )
    }
}
