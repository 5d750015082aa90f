/*
 * Runs one outgoing verification attempt to its end on the calling coroutine and makes sure the
 * keep-alive started for that attempt is released. handleOutgoingCall does the work. An ordinary
 * exception is logged and swallowed, cancellation is logged and rethrown, and the finally block
 * sends the keep-alive stop in every case.
 */
package com.solrodor.deepfakeapp

import android.content.Context
import android.util.Log

import java.util.concurrent.CancellationException

internal suspend fun startOutgoingVerificationFlowBlocking(
    appContext: Context,
    normalizedReceiverPhone: String,
    source: String,
    attemptId: Long,
    attemptToken: OutgoingVerificationAttemptState.AttemptToken,
    outgoingPhoneAccountNumber: String?,
    verificationKeepAliveToken: String?,
) {
    try {
        try {
            OutgoingVerificationManager.handleOutgoingCall(
                appContext,
                normalizedReceiverPhone,
                source,
                attemptId,
                attemptToken.traceId,
                attemptToken.legId,
                outgoingPhoneAccountNumber
            )
        } catch (cancelled: CancellationException) {
            Log.e(
                "CALL_REDIRECTION",
                "Outgoing verification coroutine cancelled attemptId=$attemptId receiver=$normalizedReceiverPhone",
                cancelled
            )
            throw cancelled
        } catch (e: Exception) {
            Log.e("CALL_REDIRECTION", "startOutgoingVerificationFlow failed", e)
        }
    } finally {
        // This runs on success, failure and cancellation alike. A null or blank token makes the
        // stop a no-op, which is what happens for non-cellular channels and when the keep-alive
        // start failed.
        OutgoingVerificationManager.stopOutgoingVerificationKeepAlive(
            context = appContext,
            keepAliveToken = verificationKeepAliveToken,
            attemptId = attemptId,
            receiverPhone = normalizedReceiverPhone,
            callTraceId = attemptToken.traceId,
            callLegId = attemptToken.legId,
        )
    }
}
