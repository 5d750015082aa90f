/*
 * Wraps VeriFroHeartbeatManager for OTT channels and delegates every heartbeat, report and stop to
 * it. Each start records the trimmed session id against its channel type in a shared concurrent
 * map, and each stop removes it. Channel queries filter the delegate's active sessions through
 * that map. A session therefore counts for a channel only while the delegate reports it active and
 * its map entry still names that channel. Lifecycle reports pass through unchanged except for
 * added metadata.
 */
package com.solrodor.deepfakeapp

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/**
 * OTT-channel (WhatsApp, ...) twin of VeriFroHeartbeatManager: the same signed heartbeat loop and
 * lifecycle reports, with each session remembered under its channel so the channels are counted
 * apart.
 */
object OttVerificationHeartbeatManager {

    private val sessionChannels = ConcurrentHashMap<String, String>()

    /**
     * A delegate id matches only if it equals the trimmed key stored here. Sessions started
     * directly on the delegate, or under another channel type, are left out.
     */
    fun activeSessionIds(channel: String): Set<String> =
        VeriFroHeartbeatManager.activeSessionIds().filter { sessionChannels[it] == channel }.toSet()

    fun activeHeartbeatCount(channel: String): Int = activeSessionIds(channel).size

    fun startOrKeepHeartbeat(
        context: Context,
        sessionId: String,
        callerDeviceId: String,
        channelType: String,
        communicationChannel: String,
        onPermanentFailure: ((String) -> Unit)? = null,
        callTraceId: String? = null,
        callLegId: String? = null
    ) {
        // The tag is written before the delegate starts the heartbeat. A second start with a
        // different channel type moves the session to that channel, and the delegate still
        // receives the untrimmed id.
        sessionChannels[sessionId.trim()] = channelType
        VeriFroHeartbeatManager.startOrKeepHeartbeat(
            context = context,
            sessionId = sessionId,
            callerDeviceId = callerDeviceId,
            source = communicationChannel,
            onPermanentFailure = onPermanentFailure,
            callTraceId = callTraceId,
            callLegId = callLegId
        )
    }

    fun reportLifecycleState(
        context: Context,
        sessionId: String,
        callerDeviceId: String,
        channelType: String,
        lifecycleState: String,
        communicationChannel: String,
        callTraceId: String? = null,
        callLegId: String? = null,
        relatedSessionIds: List<String>? = null,
        metadata: Map<String, Any?>? = null,
        reason: String? = null
    ) {
        // Later entries win in a Kotlin map plus, so "channel_type", and "reason" when the reason
        // is non-null, replace any same keys in the caller's metadata. For example, metadata
        // {"reason":"x"} with reason "y" sends "y".
        VeriFroHeartbeatManager.reportLifecycleState(
            context = context,
            sessionId = sessionId,
            callerDeviceId = callerDeviceId,
            lifecycleState = lifecycleState,
            source = communicationChannel,
            callTraceId = callTraceId,
            callLegId = callLegId,
            relatedSessionIds = relatedSessionIds,
            metadata = (metadata ?: emptyMap()) + ("channel_type" to channelType) + listOfNotNull(reason?.let { "reason" to it })
        )
    }

    fun stopSession(sessionId: String, reason: String) {
        // Untagged first, so the session leaves channel counts even if the delegate keeps it.
        sessionChannels.remove(sessionId.trim())
        VeriFroHeartbeatManager.stopSession(sessionId, reason)
    }
}
