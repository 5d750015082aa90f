package com.solrodor.deepfakeapp

import android.content.Context
import android.util.Log

import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.CallClientEventRequest

/**
 * Fire-and-forget telemetry for the caller role: failures are logged only and never thrown, so
 * reporting can't break the call flow.
 */
internal suspend fun sendClientEvent(
    appContext: Context,
    eventType: String,
    deviceId: String,
    sessionId: String?,
    clientEventId: String,
    callTraceId: String?,
    callLegId: String?,
    callState: String?,
    displayedColor: String?,
    status: String,
    reason: String?,
    attempt: Int?,
    elapsedMs: Long?,
    httpStatus: Int?,
    errorCode: String?,
    errorMessage: String?,
    metadata: Map<String, Any?>,
) {
    try {
        val api = ApiClient.getApiService(appContext)
        val response = api.reportCallClientEvent(
            CallClientEventRequest(
                eventType = eventType,
                deviceId = deviceId,
                sessionId = sessionId,
                clientEventId = clientEventId,
                clientTimestampMs = System.currentTimeMillis().toString(),
                callTraceId = callTraceId,
                callLegId = callLegId,
                role = "CALLER",
                callState = callState,
                displayedColor = displayedColor,
                status = status,
                reason = reason,
                attemptNumber = attempt,
                elapsedMs = elapsedMs,
                httpStatus = httpStatus,
                errorCode = errorCode,
                errorMessage = OutgoingVerificationManager.safeError(errorMessage),
                metadata = metadata
            )
        )
        // A non-2xx response is only logged; the event is not retried.
        if (!response.isSuccessful) {
            Log.e(
                "CALL_REDIRECTION_DIAGNOSTIC",
                "Client event failed type=$eventType session=$sessionId code=${response.code()} error=${OutgoingVerificationManager.safeError(response.errorBody()?.string())}"
            )
        }
    } catch (e: Exception) {
        Log.e(
            "CALL_REDIRECTION_DIAGNOSTIC",
            "Client event exception type=$eventType session=$sessionId",
            e
        )
    }
}
