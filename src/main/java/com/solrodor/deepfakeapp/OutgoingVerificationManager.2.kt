package com.solrodor.deepfakeapp

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// This file shows part of the OutgoingVerificationManager object: the start, join and stop paths for
// outgoing verification flows, their keep-alive service intents, and re-enrollment handling for outgoing calls.
// Members used here but declared in other parts:
//   private fun buildCallerNotVerifiableMessage(context: Context, receiverPhone: String): String
//   private fun showCallerStatusOverlay(context: Context, status: String, receiverPhone: String, message: String, attemptId: Long?, source: String?, titleOverride: String?, subtitle: String?, actionLabel: String?, actionTarget: String?, footer: String?)
//     (the last five parameters have default values)
//   private fun communicationChannelFromSource(source: String): String
//   private fun activeSessionIdsForSource(source: String): Set<String>
//   private fun normalizePhone(phone: String): String
object OutgoingVerificationManager {

    /**
     * SupervisorJob keeps one failed verification coroutine from cancelling the others launched on
     * this scope, and IO suits the blocking pipeline.
     */
    private val sharedScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Explicit global stop of every active outgoing heartbeat.
     */
    fun stopAllOutgoingHeartbeats() {
        Log.e(
            "CALL_REDIRECTION_HEARTBEAT",
            "Explicit global outgoing heartbeat stop requested activeSessions=${VeriFroHeartbeatManager.activeSessionIds()}"
        )
        // The reason tag identifies this global stop among other stop callers.
        VeriFroHeartbeatManager.stopAll("OUTGOING_MANAGER_GLOBAL_STOP")
    }

    // Alias of stopAllOutgoingHeartbeats().
    fun stopAllRedirectionHeartbeats() {
        stopAllOutgoingHeartbeats()
    }


    fun stopOutgoingHeartbeat(sessionId: String, reason: String) {
        VeriFroHeartbeatManager.stopHeartbeat(sessionId, reason)
    }

    private fun preserveExistingSessionsForNewOutgoingCall(source: String) {
        val channel = communicationChannelFromSource(source)
        val active = activeSessionIdsForSource(source)

        Log.e(
            "CALL_REDIRECTION",
            "Starting a new outgoing leg without stopping existing verified sessions channel=$channel activeSessions=$active"
        )
    }


    private fun isDeviceReenrollmentRequiredStatus(status: String?): Boolean {
        // A null status becomes an empty string and yields false. uppercase() is locale-invariant,
        // so any letter case of either status name matches.
        val normalized = status.orEmpty().uppercase()
        return normalized == "DEVICE_REENROLLMENT_REQUIRED" ||
            normalized == "RE_ENROLLMENT_REQUIRED"
    }

    private fun markReenrollmentRequiredFromOutgoing(
        status: String?,
        reason: String?,
        source: String?
    ) {
        // This writes no state; it only records the event.
        Log.e(
            "REENROLLMENT",
            "Outgoing call flow reported re-enrollment required status=$status reason=$reason source=$source. No local popup state is written; user action is handled only through the dedicated Android notification/email flow."
        )
    }

    private fun showCallerReenrollmentRequiredOverlay(
        context: Context,
        receiverPhone: String,
        reason: String?,
        attemptId: Long?,
        source: String?,
        emailSent: Boolean? = null,
        emailRecentlySent: Boolean? = null
    ) {
        Log.e(
            "REENROLLMENT",
            "Re-enrollment call result shown as normal NOT_VERIFIABLE/ORANGE reason=$reason source=$source emailSent=$emailSent emailRecentlySent=$emailRecentlySent"
        )
        // Re-enrollment uses the same CALLER_NOT_VERIFIABLE status and message as any unverifiable
        // caller. The email flags are only logged.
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
        val normalized = normalizePhone(receiverPhone)
        // A blank normalized number returns false without consulting the attempt state.
        if (normalized.isBlank()) {
            Log.e("CALL_REDIRECTION", "joinExistingOutgoingVerificationFlow aborted: blank receiver phone source=$source")
            return false
        }

        // Unlike beginOrJoin, this returns null when nothing matches and never creates an attempt.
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

    fun startOutgoingVerificationFlow(
        context: Context,
        receiverPhone: String,
        source: String,
        outgoingPhoneAccountNumber: String? = null,
        callTraceIdOverride: String? = null,
        callLegIdOverride: String? = null
    ) {
        // The application context is used because it is captured by the coroutine and service
        // intents, which outlive the caller.
        val appContext = context.applicationContext
        val normalized = normalizePhone(receiverPhone)

        // A blank normalized number aborts before any attempt is recorded, so no token or
        // keep-alive exists.
        if (normalized.isBlank()) {
            Log.e("CALL_REDIRECTION", "startOutgoingVerificationFlow aborted: blank receiver phone")
            return
        }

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

        // A joined attempt is already running its own pipeline. Returning here prevents a second
        // keep-alive and a second launch for the same receiver.
        if (!token.isNew) {
            Log.e("CALL_REDIRECTION", "Suppress duplicate outgoing flow source=$source receiverPhone=$normalized attemptId=$attemptId")
            return
        }

        // This only logs. Verified sessions on the same channel are deliberately left running
        // while the new leg starts.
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
            // This runs on an IO thread. A null keepAliveToken passed on here makes a later
            // stopOutgoingVerificationKeepAlive a no-op.
            startOutgoingVerificationFlowBlocking(
                context = appContext,
                receiverPhone = normalized,
                source = source,
                attemptId = attemptId,
                token = token,
                outgoingPhoneAccountNumber = outgoingPhoneAccountNumber,
                keepAliveToken = keepAliveToken
            )
        }
    }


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
        val intent = Intent(context, CallOverlayService::class.java).apply {
            action = "com.solrodor.deepfakeapp.action.OUTGOING_VERIFICATION_KEEP_ALIVE_START"
            putExtra("verification_keep_alive_token", token)
            putExtra("phone_number", receiverPhone)
            putExtra("call_direction", "outgoing")
            putExtra("call_trace_id", callTraceId)
            putExtra("call_leg_id", callLegId)
        }
        // A failed start is logged and reported as null, the same result as for a channel with no
        // keep-alive. The caller then proceeds without one.
        return try {
            // From Android O, startForegroundService is used for the START request; older versions
            // use plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
            Log.e("CALL_REDIRECTION", "Outgoing verification keep-alive requested START token=$token attemptId=$attemptId receiver=$receiverPhone trace=$callTraceId leg=$callLegId")
            token
        } catch (e: Exception) {
            Log.e("CALL_REDIRECTION", "Unable to start outgoing verification keep-alive attemptId=$attemptId receiver=$receiverPhone", e)
            null
        }
    }

    fun stopOutgoingVerificationKeepAlive(
        context: Context,
        keepAliveToken: String?,
        attemptId: Long,
        receiverPhone: String,
        callTraceId: String?,
        callLegId: String?
    ) {
        // A null or blank token means no keep-alive was started (non-cellular channel or failed
        // start), so there is nothing to send.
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
            // The STOP request is delivered as a service start command carrying the STOP action,
            // so it takes the same API-level split as START: startForegroundService from Android
            // O, startService before.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
            Log.e("CALL_REDIRECTION", "Outgoing verification keep-alive requested STOP token=$token attemptId=$attemptId receiver=$receiverPhone trace=$callTraceId leg=$callLegId")
        } catch (e: Exception) {
            Log.e("CALL_REDIRECTION", "Unable to stop outgoing verification keep-alive token=$token attemptId=$attemptId receiver=$receiverPhone", e)
        }
    }

}
