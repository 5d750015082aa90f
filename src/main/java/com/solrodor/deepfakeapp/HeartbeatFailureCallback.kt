/*
 * Packs the receiver number and the session, trace and leg ids of one outgoing call into a
 * function object that takes a failure reason. A heartbeat can report a permanent failure by
 * calling it, and each call forwards the reason with the stored ids to the caller's red
 * heartbeat-failure warning.
 */
package com.solrodor.deepfakeapp

import android.content.Context

internal class HeartbeatFailureCallback(
    private val context: Context,
    private val receiverPhone: String,
    private val sessionId: String,
    private val callTraceId: String,
    private val callLegId: String,
) : (String) -> Unit {
    override fun invoke(failureReason: String) {
        OutgoingVerificationManager.showCallerHeartbeatFailureWarning(
            context = context,
            receiverPhone = receiverPhone,
            sessionId = sessionId,
            callTraceId = callTraceId,
            callLegId = callLegId,
            failureReason = failureReason,
        )
    }
}
