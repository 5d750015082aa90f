/*
 * Tracks WhatsApp calls seen through notifications in in-memory maps shared across the process,
 * one Runtime per notification key, direction and normalized phone. registerObservation creates or
 * refreshes a runtime and indexes it under its notification key. attachSession and updateLifecycle
 * then move it through Lifecycle states, and endByNotificationKey ends every runtime under a
 * removed notification. claimObservation separately decides whether an observation counts as new
 * within a time window, and pruneEnded drops aged ended runtimes. Every write takes one lock so
 * the three maps change together, while get and the active-list reads take none.
 */
package com.solrodor.deepfakeapp

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object WhatsAppCallRuntimeRegistry {

    enum class Direction {
        INCOMING,
        OUTGOING,
    }

    /**
     * Only attachSession advances a state by itself (OBSERVED to VERIFYING); other moves come from
     * callers through updateLifecycle, and ENDED lets registerObservation replace the runtime with
     * a fresh one.
     */
    enum class Lifecycle {
        OBSERVED,
        VERIFYING,
        VERIFIED,
        NOT_VERIFIABLE,
        FAILED,
        ENDED,
    }

    /**
     * Data-class equality over all three fields lets one notification hold separate runtimes for
     * different phones or directions.
     */
    data class RuntimeKey(
        val notificationKey: String,
        val direction: Direction,
        val participantPhone: String,
    )

    /**
     * Immutable snapshot; each change stores a copy, so a Runtime already returned does not show
     * later updates.
     */
    data class Runtime(
        val key: RuntimeKey,
        val packageName: String,
        val notificationId: Int,
        val participantName: String?,
        val conference: Boolean,
        val callTraceId: String,
        val callLegId: String,
        val observedAtMs: Long,
        val updatedAtMs: Long,
        val lifecycle: Lifecycle,
        val sessionId: String?,
        val endReason: String?,
    )

    private data class DedupEntry(
        val runtimeKey: RuntimeKey,
        val observedAtMs: Long,
    )

    private val runtimes = ConcurrentHashMap<RuntimeKey, Runtime>()
    /**
     * Sets of runtime keys per trimmed notification key; endByNotificationKey removes a whole
     * entry, and pruneEnded drops sets it has emptied.
     */
    private val notificationIndex = ConcurrentHashMap<String, MutableSet<RuntimeKey>>()
    /**
     * Keyed by the string from dedupKey and independent of runtimes; claimObservation is the only
     * method that adds entries.
     */
    private val dedupIndex = ConcurrentHashMap<String, DedupEntry>()
    private val lock = Any()

    const val CHANNEL: String = "WHATSAPP"

    fun registerObservation(
        notificationKey: String,
        packageName: String,
        notificationId: Int,
        direction: Direction,
        participantPhone: String,
        participantName: String?,
        conference: Boolean,
        nowMs: Long = System.currentTimeMillis(),
    ): Runtime {
        // Validation runs before locking, so a blank key or a phone outside E.164 throws
        // IllegalArgumentException without touching any map.
        val normalizedNotificationKey = requireNonBlank(notificationKey, "notificationKey")
        val normalizedPackageName = requireNonBlank(packageName, "packageName")
        val normalizedParticipantPhone = requireNormalizedPhone(participantPhone)
        val runtimeKey = RuntimeKey(
            notificationKey = normalizedNotificationKey,
            direction = direction,
            participantPhone = normalizedParticipantPhone,
        )
        synchronized(lock) {
            val existing = runtimes[runtimeKey]
            // A missing or already ended runtime starts a fresh call with new trace and leg ids.
            if (existing == null || existing.lifecycle == Lifecycle.ENDED) {
                // Whitespace-only names become null rather than being stored blank.
                val normalizedName = participantName?.trim()?.takeIf { it.isNotBlank() }
                val runtime = Runtime(
                    key = runtimeKey,
                    packageName = normalizedPackageName,
                    notificationId = notificationId,
                    participantName = normalizedName,
                    conference = conference,
                    callTraceId = "ott-whatsapp-${UUID.randomUUID()}",
                    callLegId = "ott-leg-${UUID.randomUUID()}",
                    observedAtMs = nowMs,
                    updatedAtMs = nowMs,
                    lifecycle = Lifecycle.OBSERVED,
                    sessionId = null,
                    endReason = null,
                )
                runtimes[runtimeKey] = runtime
                notificationIndex.getOrPut(normalizedNotificationKey) {
                    ConcurrentHashMap.newKeySet()
                }.add(runtimeKey)
                return runtime
            }

            // A refresh keeps the ids, observedAtMs, lifecycle and session; a null or blank name
            // keeps the earlier one, and conference can only switch on, never back off.
            val normalizedName = participantName?.trim()?.takeIf { it.isNotBlank() }
            val updated = existing.copy(
                updatedAtMs = nowMs,
                participantName = normalizedName ?: existing.participantName,
                conference = existing.conference || conference,
            )
            runtimes[runtimeKey] = updated
            // The key set ignores duplicates, so this only adds an index entry when none is
            // present.
            notificationIndex.getOrPut(normalizedNotificationKey) {
                ConcurrentHashMap.newKeySet()
            }.add(runtimeKey)
            return updated
        }
    }

    fun claimObservation(
        notificationKey: String,
        direction: Direction,
        participantPhone: String,
        dedupWindowMs: Long,
        nowMs: Long = System.currentTimeMillis(),
    ): Boolean {
        // A window of zero or less throws before any state is read.
        if (dedupWindowMs <= 0L) {
            throw IllegalArgumentException("dedupWindowMs must be > 0")
        }
        val normalizedNotificationKey = requireNonBlank(notificationKey, "notificationKey")
        val normalizedParticipantPhone = requireNormalizedPhone(participantPhone)
        val runtimeKey = RuntimeKey(
            notificationKey = normalizedNotificationKey,
            direction = direction,
            participantPhone = normalizedParticipantPhone,
        )
        val dedupKey = dedupKey(runtimeKey)
        synchronized(lock) {
            // Pruning first stops entries for calls never seen again from piling up.
            pruneExpiredDedupLocked(dedupWindowMs, nowMs)
            val existing = dedupIndex[dedupKey]
            // Example: window 5000 and an entry at 1000; a claim at 4000 sees 3000 < 5000 and
            // returns false, while one at 6000 sees 5000 and overwrites the entry, returning true.
            if (existing == null || nowMs - existing.observedAtMs >= dedupWindowMs) {
                dedupIndex[dedupKey] = DedupEntry(runtimeKey = runtimeKey, observedAtMs = nowMs)
                return true
            }
            return false
        }
    }

    /**
     * Lock-free read, which can run alongside a writer holding the lock.
     */
    fun get(key: RuntimeKey): Runtime? = runtimes[key]

    fun activeForNotification(notificationKey: String): List<Runtime> {
        val normalizedKey = notificationKey.trim()
        if (normalizedKey.isBlank()) {
            return emptyList()
        }
        // The key set is copied before lookup; keys whose runtime was pruned are dropped by
        // mapNotNull.
        val keys = notificationIndex[normalizedKey]?.toList().orEmpty()
        return keys
            .mapNotNull { runtimes[it] }
            .filterNot { it.lifecycle == Lifecycle.ENDED }
    }

    fun activeRuntimes(): List<Runtime> =
        runtimes.values.filterNot { it.lifecycle == Lifecycle.ENDED }

    fun attachSession(
        key: RuntimeKey,
        sessionId: String,
        nowMs: Long = System.currentTimeMillis(),
    ): Runtime? {
        // A blank session id throws; a key with no runtime yields null and changes nothing.
        val normalizedSessionId = requireNonBlank(sessionId, "sessionId")
        return updateRuntime(key) { current ->
            current.copy(
                updatedAtMs = nowMs,
                lifecycle = if (current.lifecycle == Lifecycle.OBSERVED) {
                    Lifecycle.VERIFYING
                } else {
                    current.lifecycle
                },
                sessionId = normalizedSessionId,
            )
        }
    }

    fun updateLifecycle(
        key: RuntimeKey,
        lifecycle: Lifecycle,
        reason: String? = null,
        nowMs: Long = System.currentTimeMillis(),
    ): Runtime? {
        return updateRuntime(key) { current ->
            current.copy(
                updatedAtMs = nowMs,
                lifecycle = lifecycle,
                endReason = if (lifecycle == Lifecycle.ENDED) {
                    reason?.trim()?.takeIf { it.isNotBlank() }
                } else {
                    current.endReason
                },
            )
        }
    }

    fun endByNotificationKey(
        notificationKey: String,
        reason: String,
        nowMs: Long = System.currentTimeMillis(),
    ): List<Runtime> {
        val normalizedKey = notificationKey.trim()
        if (normalizedKey.isBlank()) {
            return emptyList()
        }
        // A blank reason falls back to NOTIFICATION_REMOVED.
        val normalizedReason = reason.trim().ifBlank { "NOTIFICATION_REMOVED" }
        synchronized(lock) {
            // Removing the index entry up front means a second call for the same key finds nothing
            // and returns an empty list.
            val keys = notificationIndex.remove(normalizedKey)?.toList().orEmpty()
            if (keys.isEmpty()) {
                return emptyList()
            }
            return keys.mapNotNull { runtimeKey ->
                dedupIndex.remove(dedupKey(runtimeKey))
                // The ended runtime stays in runtimes, now outside the index, until pruneEnded
                // removes it.
                val runtime = runtimes[runtimeKey] ?: return@mapNotNull null
                val updated = runtime.copy(
                    updatedAtMs = nowMs,
                    lifecycle = Lifecycle.ENDED,
                    endReason = normalizedReason,
                )
                runtimes[runtimeKey] = updated
                updated
            }
        }
    }

    fun pruneEnded(olderThanMs: Long, nowMs: Long = System.currentTimeMillis()): Int {
        if (olderThanMs < 0L) {
            throw IllegalArgumentException("olderThanMs must be >= 0")
        }
        synchronized(lock) {
            var removed = 0
            val iterator = runtimes.entries.iterator()
            while (iterator.hasNext()) {
                val runtime = iterator.next().value
                if (runtime.lifecycle != Lifecycle.ENDED) {
                    continue
                }
                // Example: olderThanMs 60000, updatedAtMs 100000 and nowMs 150000 give 50000 <
                // 60000, so the runtime is kept; at 160000 it is removed.
                if (nowMs - runtime.updatedAtMs < olderThanMs) {
                    continue
                }
                iterator.remove()
                dedupIndex.remove(dedupKey(runtime.key))
                notificationIndex[runtime.key.notificationKey]?.remove(runtime.key)
                removed += 1
            }
            // Drops index sets emptied above so activeForNotification and later lookups do not
            // keep dead keys.
            notificationIndex.entries.removeIf { it.value.isEmpty() }
            return removed
        }
    }

    internal fun clearForTests() {
        synchronized(lock) {
            runtimes.clear()
            notificationIndex.clear()
            dedupIndex.clear()
        }
    }

    /**
     * Read, transform and write run under the lock shared by every writer, so no concurrent update
     * slips in between the read and the store.
     */
    private fun updateRuntime(
        key: RuntimeKey,
        transform: (Runtime) -> Runtime,
    ): Runtime? =
        synchronized(lock) {
            val current = runtimes[key] ?: return null
            val updated = transform(current)
            runtimes[key] = updated
            updated
        }

    // Must be called while holding lock; entries are kept for twice the dedup window.
    private fun pruneExpiredDedupLocked(dedupWindowMs: Long, nowMs: Long) {
        // Example: with a 5000 window, entries go once older than 10000. claimObservation already
        // treats entries aged 5000 or more as expired, so pruning at twice the window never
        // changes a claim result.
        val retentionMs = dedupWindowMs * 2L
        dedupIndex.entries.removeIf { entry ->
            nowMs - entry.value.observedAtMs > retentionMs
        }
    }

    /**
     * Example: key "k", INCOMING and "+15551234567" give "WHATSAPP|k|INCOMING|+15551234567".
     */
    private fun dedupKey(key: RuntimeKey): String =
        listOf(
            CHANNEL,
            key.notificationKey,
            key.direction.name,
            key.participantPhone,
        ).joinToString(separator = "|")

    private fun requireNonBlank(
        value: String,
        field: String,
    ): String {
        val normalized = value.trim()
        require(normalized.isNotBlank()) { "$field must not be blank" }
        return normalized
    }

    private fun requireNormalizedPhone(value: String): String {
        val normalized = value.trim()
        // Accepts a plus sign, a nonzero digit and 8 to 14 more digits, so "+15551234567" passes
        // while "15551234567" and "+0551234567" throw.
        require(normalized.matches(Regex("^\\+[1-9]\\d{8,14}$"))) {
            "participantPhone must be normalized E.164"
        }
        return normalized
    }
}
