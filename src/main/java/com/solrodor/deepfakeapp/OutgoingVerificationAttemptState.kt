/*
 * Tracks outgoing-call verification attempts in memory, keyed by communication channel and
 * normalized phone number, so that repeated starts for the same call within one minute share a
 * single id, trace id and leg id. beginOrJoin creates or joins an entry, and joinExisting only
 * joins one. isCurrent and shouldShowOverlay compare a caller's token id with the live entry so
 * that results from a replaced attempt are dropped. shouldShowOverlay also keeps a per-attempt
 * maximum severity, so a weaker status cannot replace a stronger one. The clear methods remove one
 * entry, one channel or everything; all methods except isCurrent hold the object's lock.
 */
package com.solrodor.deepfakeapp

import android.util.Log
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object OutgoingVerificationAttemptState {
    /**
     * Measured from startedAtMs, which a join never refreshes, so an attempt begun at 0 and joined
     * at 30_000 still expires at 60_001.
     */
    private const val SAME_CALL_JOIN_WINDOW_MS = 60_000L

    /**
     * Shared by every channel; incrementAndGet makes the first id 1.
     */
    private val nextAttemptId = AtomicLong(0L)

    /**
     * Snapshot returned to callers; isNew is true only when this call created the entry. Later
     * checks compare only the id.
     */
    data class AttemptToken(
        val id: Long,
        val phone: String,
        val channel: String,
        val isNew: Boolean,
        val traceId: String,
        val legId: String
    )

    /**
     * maxSeverity is the only mutable field and is changed only inside the synchronized
     * shouldShowOverlay.
     */
    private data class AttemptState(
        val id: Long,
        val phone: String,
        val channel: String,
        val startedAtMs: Long,
        val traceId: String,
        val legId: String,
        var maxSeverity: Int = 0
    )

    /**
     * Keys look like "CHANNEL|digits", holding one attempt per key; a new attempt overwrites an
     * expired one under the same key.
     */
    private val attemptsByChannelAndPhone = ConcurrentHashMap<String, AttemptState>()

    @Synchronized
    fun beginOrJoin(
        receiverPhone: String,
        source: String,
        preferredTraceId: String? = null,
        preferredLegId: String? = null
    ): AttemptToken {
        val normalizedPhone = normalizePhoneForAttempt(receiverPhone)
        val normalizedChannel = communicationChannelFromSource(source)
        val stateKey = attemptStateKey(normalizedChannel, normalizedPhone)
        val now = System.currentTimeMillis()
        val current = attemptsByChannelAndPhone[stateKey]

        // A blank phone never joins, so each begin with no digits replaces the "CHANNEL|" entry.
        // Example: an entry started at 10_000 is joined at 70_000 (age 60_000) but not at 70_001.
        if (
            normalizedPhone.isNotBlank() &&
            current != null &&
            now - current.startedAtMs <= SAME_CALL_JOIN_WINDOW_MS
        ) {
            Log.e(
                "OUTGOING_ATTEMPT",
                "Join existing outgoing leg id=${current.id} channel=$normalizedChannel " +
                    "phone=$normalizedPhone source=$source severity=${current.maxSeverity} " +
                    "trace=${current.traceId} leg=${current.legId}"
            )
            // On a join the preferred trace and leg ids are ignored and the stored ones are
            // returned.
            return AttemptToken(
                id = current.id,
                phone = normalizedPhone,
                channel = normalizedChannel,
                isNew = false,
                traceId = current.traceId,
                legId = current.legId
            )
        }

        val nextId = nextAttemptId.incrementAndGet()
        // A null, empty or whitespace-only preferred id falls back to a prefixed random UUID.
        val traceId = preferredTraceId
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: "call-${UUID.randomUUID()}"
        val legId = preferredLegId
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: "leg-${UUID.randomUUID()}"
        val attempt = AttemptState(
            id = nextId,
            phone = normalizedPhone,
            channel = normalizedChannel,
            startedAtMs = now,
            traceId = traceId,
            legId = legId
        )
        // Replacing an expired entry makes tokens from the older attempt fail isCurrent and
        // shouldShowOverlay.
        attemptsByChannelAndPhone[stateKey] = attempt
        Log.e(
            "OUTGOING_ATTEMPT",
            "Begin independent outgoing leg id=${attempt.id} channel=$normalizedChannel " +
                "phone=$normalizedPhone source=$source trace=${attempt.traceId} " +
                "leg=${attempt.legId} activeLegs=${attemptsByChannelAndPhone.size}"
        )
        return AttemptToken(
            id = attempt.id,
            phone = normalizedPhone,
            channel = normalizedChannel,
            isNew = true,
            traceId = attempt.traceId,
            legId = attempt.legId
        )
    }

    @Synchronized
    fun joinExisting(receiverPhone: String, source: String): AttemptToken? {
        val normalizedPhone = normalizePhoneForAttempt(receiverPhone)
        val normalizedChannel = communicationChannelFromSource(source)
        val stateKey = attemptStateKey(normalizedChannel, normalizedPhone)
        val now = System.currentTimeMillis()
        val current = attemptsByChannelAndPhone[stateKey]

        if (
            normalizedPhone.isNotBlank() &&
            current != null &&
            now - current.startedAtMs <= SAME_CALL_JOIN_WINDOW_MS
        ) {
            Log.e(
                "OUTGOING_ATTEMPT",
                "Join-only existing outgoing leg id=${current.id} channel=$normalizedChannel " +
                    "phone=$normalizedPhone source=$source severity=${current.maxSeverity} " +
                    "trace=${current.traceId} leg=${current.legId}"
            )
            return AttemptToken(
                id = current.id,
                phone = normalizedPhone,
                channel = normalizedChannel,
                isNew = false,
                traceId = current.traceId,
                legId = current.legId
            )
        }

        Log.e(
            "OUTGOING_ATTEMPT",
            "Join-only miss channel=$normalizedChannel phone=$normalizedPhone source=$source " +
                "existingId=${current?.id} existingAgeMs=${current?.let { now - it.startedAtMs }}"
        )
        return null
    }

    @Synchronized
    fun clear(reason: String) {
        // Copied before clearing so the log lists what was removed.
        val active = attemptsByChannelAndPhone.values.map { Triple(it.id, it.channel, it.phone) }
        Log.e(
            "OUTGOING_ATTEMPT",
            "Clear all outgoing attempts reason=$reason active=$active"
        )
        attemptsByChannelAndPhone.clear()
    }

    @Synchronized
    fun clear(receiverPhone: String, source: String, reason: String) {
        val normalizedPhone = normalizePhoneForAttempt(receiverPhone)
        val normalizedChannel = communicationChannelFromSource(source)
        val stateKey = attemptStateKey(normalizedChannel, normalizedPhone)
        val removed = attemptsByChannelAndPhone.remove(stateKey)
        Log.e(
            "OUTGOING_ATTEMPT",
            "Clear one outgoing leg reason=$reason channel=$normalizedChannel " +
                "phone=$normalizedPhone id=${removed?.id} remaining=${attemptsByChannelAndPhone.size}"
        )
    }

    @Synchronized
    fun clearChannel(channel: String, reason: String) {
        val normalizedChannel = normalizeChannel(channel)
        // Keys are collected first and removed afterward, so the map is not changed while it is
        // being filtered.
        val matchingKeys = attemptsByChannelAndPhone.entries
            .filter { (_, state) -> state.channel == normalizedChannel }
            .map { (key, _) -> key }
        matchingKeys.forEach { attemptsByChannelAndPhone.remove(it) }
        Log.e(
            "OUTGOING_ATTEMPT",
            "Clear channel reason=$reason channel=$normalizedChannel removed=${matchingKeys.size} " +
                "remaining=${attemptsByChannelAndPhone.size}"
        )
    }

    /**
     * Not synchronized; it reads the concurrent map directly and checks only the id, not the age.
     */
    fun isCurrent(attemptId: Long, receiverPhone: String, source: String): Boolean {
        val normalizedPhone = normalizePhoneForAttempt(receiverPhone)
        val normalizedChannel = communicationChannelFromSource(source)
        val current = attemptsByChannelAndPhone[attemptStateKey(normalizedChannel, normalizedPhone)]
        return current != null && current.id == attemptId
    }

    @Synchronized
    fun shouldShowOverlay(
        attemptId: Long,
        receiverPhone: String,
        status: String,
        source: String
    ): Boolean {
        val normalizedPhone = normalizePhoneForAttempt(receiverPhone)
        val normalizedChannel = communicationChannelFromSource(source)
        val current = attemptsByChannelAndPhone[attemptStateKey(normalizedChannel, normalizedPhone)]
        // A token from a cleared or replaced attempt never shows an overlay.
        if (current == null || current.id != attemptId) {
            Log.e(
                "OUTGOING_ATTEMPT",
                "Suppress stale overlay source=$source channel=$normalizedChannel " +
                    "status=$status attempt=$attemptId phone=$normalizedPhone current=${current?.id}"
            )
            return false
        }

        val severity = severityOf(status)
        // Equal severity passes. Example: after IMPOSTOR (3), VERIFIED (2) is suppressed, while
        // NOT_VERIFIED (3) or CRITICAL (4) is shown, and CRITICAL raises the maximum to 4.
        if (severity < current.maxSeverity) {
            Log.e(
                "OUTGOING_ATTEMPT",
                "Suppress severity downgrade source=$source channel=$normalizedChannel " +
                    "status=$status severity=$severity max=${current.maxSeverity} " +
                    "attempt=$attemptId phone=$normalizedPhone"
            )
            return false
        }

        if (severity > current.maxSeverity) {
            current.maxSeverity = severity
        }
        return true
    }

    private fun severityOf(status: String): Int {
        // Matching ignores case. Unknown statuses score 0, so once a known status has raised the
        // maximum above 0 they are always suppressed.
        return when (status.uppercase(Locale.US)) {
            "CRITICAL",
            "SESSION_HIJACKED" -> 4
            "RECEIVER_DEVICE_MISMATCH",
            "CALLER_DEVICE_MISMATCH",
            "DEVICE_MISMATCH",
            "RECEIVER_SIGNATURE_REJECTED",
            "SIGNATURE_REJECTED",
            "IMPOSTOR",
            "NOT_VERIFIED",
            "IMPOSTOR_SUSPECTED" -> 3
            "VERIFIED",
            "TRUSTED" -> 2
            "DEGRADED",
            "ACTIVE_PARTIALLY_VERIFIED",
            "PARTIALLY_VERIFIED",
            "CONTACT_NOT_VERIFIABLE",
            "CALLER_NOT_VERIFIABLE" -> 1
            else -> 0
        }
    }

    private fun communicationChannelFromSource(source: String): String {
        // The first match wins, so a source containing both "WHATSAPP" and "SIGNAL" maps to
        // WHATSAPP. A blank source or one with no match counts as CELLULAR.
        return when {
            source.trim().uppercase(Locale.US).contains("WHATSAPP") -> "WHATSAPP"
            source.trim().uppercase(Locale.US).contains("TELEGRAM") -> "TELEGRAM"
            source.trim().uppercase(Locale.US).contains("SIGNAL") -> "SIGNAL"
            source.trim().uppercase(Locale.US).contains("MESSENGER") -> "MESSENGER"
            else -> "CELLULAR"
        }
    }

    private fun normalizeChannel(channel: String): String {
        return when (channel.trim().uppercase(Locale.US)) {
            "SIGNAL", "WHATSAPP", "TELEGRAM", "MESSENGER", "CELLULAR" -> channel.trim().uppercase(Locale.US)
            else -> "CELLULAR"
        }
    }

    private fun attemptStateKey(channel: String, phone: String): String {
        // Output from communicationChannelFromSource is already canonical and passes through
        // unchanged.
        return "${normalizeChannel(channel)}|$phone"
    }

    // Keeps digits only and rewrites a 972 country prefix or a bare 5-prefixed number to the local 0-prefixed form.
    private fun normalizePhoneForAttempt(phone: String): String {
        var normalized = phone.filter { it.isDigit() }
        // Example: "+972 50-123-4567" gives digits "972501234567" (12 long), which becomes
        // "0501234567"; a 9-digit "501234567" also becomes "0501234567" on the next line.
        if (normalized.startsWith("972") && normalized.length >= 11) normalized = "0${normalized.removePrefix("972")}"
        if (normalized.startsWith("5") && normalized.length == 9) normalized = "0$normalized"
        if (normalized.startsWith("0")) return normalized
        return normalized
    }
}
