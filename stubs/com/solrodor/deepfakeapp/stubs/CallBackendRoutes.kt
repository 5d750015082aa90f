// Part of the backend stand-in (see BackendStub.kt): the call-verification endpoints.
// A call session joins two accounts' devices: the caller's outgoing report and the receiver's
// incoming report are matched by their numbers; both sides sign "sessionId:challenge:nonce" and the
// signatures are checked with the public keys registered for their devices; the caller's signed
// heartbeats carry rising counters. Client and lifecycle events are recorded for the journals.
package com.solrodor.deepfakeapp.stubs

import com.google.gson.JsonObject
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class CallStore {
    class Leg(val userId: String, val deviceId: String, val otherPhone: String, val atMs: Long)

    class Session(
        val id: String, val callerUserId: String, val callerDeviceId: String, val receiverUserId: String,
        @Volatile var receiverDeviceId: String?, val callerPhone: String, val receiverPhone: String, val createdAtMs: Long,
        /** The call's communication channel as the app reports it (CELLULAR, WHATSAPP ...). */
        val channel: String
    ) {
        val challenge = UUID.randomUUID().toString()
        val nonce = UUID.randomUUID().toString()
        @Volatile var callerVerified = false
        @Volatile var receiverVerified = false
        /** The cryptographic rejection that turned the session RED, with the side that failed. */
        @Volatile var rejection: String? = null
        @Volatile var suspiciousSide: String? = null
        @Volatile var lastCounter = 0L
        @Volatile var acceptedHeartbeats = 0
        @Volatile var lifecycleState: String? = null
    }

    val sessions = ConcurrentHashMap<String, Session>()
    val waitingOutgoing = CopyOnWriteArrayList<Leg>()
    val waitingIncoming = CopyOnWriteArrayList<Leg>()
    val clientEvents = CopyOnWriteArrayList<JsonObject>()
    /** session id -> lifecycle report */
    val lifecycleEvents = CopyOnWriteArrayList<Pair<String, JsonObject>>()
}

private val callStores = WeakHashMap<BackendState, CallStore>()

/** The call sessions and recorded call events of this backend state. */
val BackendState.calls: CallStore get() = synchronized(callStores) { callStores.getOrPut(this) { CallStore() } }

private const val MATCH_WINDOW_MS = 60_000L
private val terminalStates = setOf("DISCONNECTED", "ENDED", "CALL_ENDED", "LEG_ENDED")

private fun JsonObject.str(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString

/** The last nine digits name an Israeli number in its 0..., 972... and +972... forms alike. */
private fun samePhone(a: String?, b: String?): Boolean {
    val x = a.orEmpty().filter { it.isDigit() }
    val y = b.orEmpty().filter { it.isDigit() }
    return x.length >= 9 && y.length >= 9 && x.takeLast(9) == y.takeLast(9)
}

private fun sessionBody(status: String, session: CallStore.Session) = mapOf(
    "status" to status,
    "session" to mapOf("id" to session.id, "challenge" to session.challenge, "challenge_nonce" to session.nonce)
)

/** The decision as both sides see it: RED once a signature failed, GREEN once both proofs hold. */
private fun decision(s: CallStore.Session): Map<String, Any?> = when {
    s.rejection != null -> mapOf(
        "session_status" to s.rejection, "authentication_state" to "IMPOSTOR", "display_color" to "RED",
        "final_decision" to true, "suspicious_side" to s.suspiciousSide
    )
    s.callerVerified && s.receiverVerified -> mapOf(
        "session_status" to "ACTIVE_VERIFIED", "authentication_state" to "VERIFIED", "display_color" to "GREEN",
        "final_decision" to true
    )
    else -> mapOf("session_status" to "PENDING", "authentication_state" to "PENDING", "final_decision" to false)
} + mapOf("caller_verified" to s.callerVerified, "receiver_verified" to s.receiverVerified)

private fun proofReply(s: CallStore.Session): BackendStub.Reply {
    val d = decision(s)
    val status = when {
        s.rejection != null -> s.rejection
        s.callerVerified && s.receiverVerified -> "VERIFIED"
        s.callerVerified -> "CALLER_VERIFIED"
        else -> "PENDING_SIGNATURE"
    }
    return BackendStub.Reply(200, d + mapOf("status" to status, "session_id" to s.id))
}

fun BackendStub.callRoutes(state: BackendState, devices: DeviceRoutes) {
    val calls = state.calls

    fun accountWithPhone(phone: String?) = state.accounts.values.firstOrNull { account -> account.phones.any { samePhone(it, phone) } }

    fun newSession(callerUserId: String, callerDeviceId: String, receiverUserId: String, receiverDeviceId: String?,
                   callerPhone: String, receiverPhone: String, report: JsonObject) =
        CallStore.Session(state.newId(), callerUserId, callerDeviceId, receiverUserId, receiverDeviceId, callerPhone, receiverPhone,
            System.currentTimeMillis(), report.getAsJsonObject("metadata")?.str("communication_channel") ?: "CELLULAR")
            .also { calls.sessions[it.id] = it }

    fun liveSession(callerUserId: String, receiverUserId: String) = calls.sessions.values.firstOrNull {
        it.callerUserId == callerUserId && it.receiverUserId == receiverUserId && it.lifecycleState !in terminalStates &&
            System.currentTimeMillis() - it.createdAtMs < MATCH_WINDOW_MS
    }

    // A device the account knows, presenting a key other than the one held, must be re-enrolled: the
    // answer names its pending request, opened here (and its e-mail link sent) when there is none.
    fun reenrollmentRequired(device: BackendState.Device, account: BackendState.Account, publicKey: String?, reason: String): BackendStub.Reply {
        val pending = state.reenrollmentRequests[device.deviceId]
        val requestId = pending ?: devices.openReenrollment(account, device, device.deviceId, publicKey.orEmpty().trim(), null, device.model).requestId
        return BackendStub.Reply(200, mapOf("status" to "DEVICE_REENROLLMENT_REQUIRED", "reason" to reason,
            "reenrollment_notification_due" to true, "reenrollment_request_id" to requestId,
            "reenrollment_email_sent" to (pending == null), "reenrollment_email_recently_sent" to (pending != null)))
    }

    route("POST", "call-events/outgoing") { r ->
        val deviceId = r.body.str("device_id").orEmpty()
        val receiverPhone = r.body.str("receiver_phone").orEmpty()
        val device = state.devices[deviceId]
        val caller = device?.let { state.accounts[it.userId] }
        // A device the backend does not know is not the account's.
        if (device == null || caller == null) {
            return@route BackendStub.Reply(200, mapOf("status" to "CALLER_DEVICE_MISMATCH", "reason" to "UNKNOWN_CALLER_DEVICE"))
        }
        if (device.publicKey?.trim() != r.body.str("public_key")?.trim()) {
            return@route reenrollmentRequired(device, caller, r.body.str("public_key"), "CALLER_DEVICE_REENROLLMENT_REQUIRED")
        }
        val receiver = accountWithPhone(receiverPhone)
            ?: return@route BackendStub.Reply(200, mapOf("status" to "CONTACT_NOT_VERIFIABLE", "reason" to "RECEIVER_NOT_REGISTERED"))
        liveSession(caller.userId, receiver.userId)?.let { return@route BackendStub.Reply(200, sessionBody("SESSION_ALREADY_EXISTS", it)) }
        val now = System.currentTimeMillis()
        val incoming = calls.waitingIncoming.firstOrNull { leg ->
            leg.userId == receiver.userId && caller.phones.any { samePhone(it, leg.otherPhone) } && now - leg.atMs < MATCH_WINDOW_MS
        }
        if (incoming != null) {
            calls.waitingIncoming.remove(incoming)
            val session = newSession(caller.userId, deviceId, receiver.userId, incoming.deviceId,
                caller.phones.first { samePhone(it, incoming.otherPhone) }, receiverPhone, r.body)
            return@route BackendStub.Reply(200, sessionBody("SESSION_CREATED", session))
        }
        calls.waitingOutgoing.removeIf { it.deviceId == deviceId && samePhone(it.otherPhone, receiverPhone) }
        calls.waitingOutgoing += CallStore.Leg(caller.userId, deviceId, receiverPhone, now)
        BackendStub.Reply(200, mapOf("status" to "WAITING_FOR_COUNTERPART_EVENT"))
    }

    route("POST", "call-events/incoming") { r ->
        val deviceId = r.body.str("device_id").orEmpty()
        val callerPhone = r.body.str("caller_phone").orEmpty()
        val device = state.devices[deviceId]
        val receiver = device?.let { state.accounts[it.userId] }
        if (device == null || receiver == null) {
            return@route BackendStub.Reply(200, mapOf("status" to "RECEIVER_NOT_VERIFIABLE", "reason" to "UNKNOWN_RECEIVER_DEVICE"))
        }
        if (device.publicKey?.trim() != r.body.str("receiver_public_key")?.trim()) {
            return@route reenrollmentRequired(device, receiver, r.body.str("receiver_public_key"), "RECEIVER_DEVICE_REENROLLMENT_REQUIRED")
        }
        val caller = accountWithPhone(callerPhone)
            ?: return@route BackendStub.Reply(200, mapOf("status" to "CALLER_NOT_VERIFIABLE", "reason" to "CALLER_NOT_REGISTERED"))
        // A registered caller is verified only for a receiver who keeps the number among the trusted contacts.
        if (state.trustedContacts[receiver.userId].orEmpty().none { samePhone(it.phone, callerPhone) }) {
            return@route BackendStub.Reply(200, mapOf("status" to "REGISTERED_NOT_TRUSTED_CONTACT", "reason" to "CALLER_NOT_TRUSTED_CONTACT"))
        }
        liveSession(caller.userId, receiver.userId)?.let {
            it.receiverDeviceId = it.receiverDeviceId ?: deviceId
            return@route BackendStub.Reply(200, sessionBody("SESSION_ALREADY_EXISTS", it))
        }
        val now = System.currentTimeMillis()
        val outgoing = calls.waitingOutgoing.firstOrNull { leg ->
            leg.userId == caller.userId && receiver.phones.any { samePhone(it, leg.otherPhone) } && now - leg.atMs < MATCH_WINDOW_MS
        }
        if (outgoing != null) {
            calls.waitingOutgoing.remove(outgoing)
            val session = newSession(caller.userId, outgoing.deviceId, receiver.userId, deviceId, callerPhone, outgoing.otherPhone, r.body)
            return@route BackendStub.Reply(200, sessionBody("SESSION_CREATED", session))
        }
        calls.waitingIncoming.removeIf { it.deviceId == deviceId && samePhone(it.otherPhone, callerPhone) }
        calls.waitingIncoming += CallStore.Leg(receiver.userId, deviceId, callerPhone, now)
        BackendStub.Reply(200, mapOf("status" to "WAITING_FOR_COUNTERPART_EVENT"))
    }

    route("POST", "call-events/{sessionId}/proof") { r ->
        val s = calls.sessions[r.segments["sessionId"]] ?: return@route BackendStub.Reply(404, mapOf("error" to "SESSION_NOT_FOUND"))
        val key = state.devices[s.callerDeviceId]?.publicKey
        val signed = "${s.id}:${s.challenge}:${s.nonce}".toByteArray()
        if (r.body.str("caller_id") == s.callerDeviceId && key != null && state.verify(key, signed, r.body.str("signature").orEmpty())) {
            s.callerVerified = true
        } else if (s.rejection == null) {
            s.rejection = "PROOF_SIGNATURE_REJECTED"
            s.suspiciousSide = "CALLER"
        }
        proofReply(s)
    }

    route("POST", "call-events/{sessionId}/receiver-proof") { r ->
        val s = calls.sessions[r.segments["sessionId"]] ?: return@route BackendStub.Reply(404, mapOf("error" to "SESSION_NOT_FOUND"))
        val deviceId = r.body.str("receiver_device_id")
        val key = deviceId?.takeIf { it == s.receiverDeviceId }?.let { state.devices[it]?.publicKey }
        if (key != null && state.verify(key, "${s.id}:${s.challenge}:${s.nonce}".toByteArray(), r.body.str("signature").orEmpty())) {
            s.receiverVerified = true
        } else if (s.rejection == null) {
            s.rejection = "RECEIVER_SIGNATURE_REJECTED"
            s.suspiciousSide = "RECEIVER"
        }
        proofReply(s)
    }

    route("GET", "call-events/session/{sessionId}/status") { r ->
        val s = calls.sessions[r.segments["sessionId"]] ?: return@route BackendStub.Reply(404, mapOf("error" to "SESSION_NOT_FOUND"))
        val d = decision(s)
        BackendStub.Reply(200, mapOf(
            "session" to d, "display_color" to d["display_color"], "final_decision" to d["final_decision"],
            "suspicious_side" to s.suspiciousSide, "reason" to s.rejection
        ))
    }

    route("POST", "call-events/{sessionId}/heartbeat") { r ->
        val s = calls.sessions[r.segments["sessionId"]] ?: return@route BackendStub.Reply(404, mapOf("error" to "SESSION_NOT_FOUND"))
        val deviceId = r.body.str("caller_device_id").orEmpty()
        val counter = r.body.get("counter")?.asLong ?: 0L
        val payload = listOf(s.id, deviceId, counter.toString(), r.body.str("timestamp").orEmpty(), r.body.str("device_state_hash").orEmpty())
            .joinToString(":")
        val key = state.devices[s.callerDeviceId]?.publicKey
        val rejection = when {
            deviceId != s.callerDeviceId -> "HEARTBEAT_DEVICE_MISMATCH"
            key == null || !state.verify(key, payload.toByteArray(), r.body.str("signature").orEmpty()) -> "HEARTBEAT_SIGNATURE_REJECTED"
            counter <= s.lastCounter -> "HEARTBEAT_REPLAY_DETECTED"
            else -> null
        }
        if (rejection != null) {
            s.rejection = s.rejection ?: rejection
            s.suspiciousSide = s.suspiciousSide ?: "CALLER"
            return@route BackendStub.Reply(200, mapOf(
                "status" to rejection, "authentication_state" to "IMPOSTOR", "reason" to rejection, "heartbeat_accepted" to false
            ))
        }
        s.lastCounter = counter
        s.acceptedHeartbeats += 1
        BackendStub.Reply(200, mapOf("status" to "ACTIVE_VERIFIED", "authentication_state" to "VERIFIED", "heartbeat_accepted" to true))
    }

    route("POST", "call-events/{sessionId}/lifecycle") { r ->
        val sessionId = r.segments["sessionId"].orEmpty()
        val lifecycleState = r.body.str("lifecycle_state").orEmpty()
        calls.lifecycleEvents += sessionId to r.body
        calls.sessions[sessionId]?.lifecycleState = lifecycleState
        BackendStub.Reply(200, mapOf("lifecycle_policy" to mapOf(
            "keep_heartbeat" to (lifecycleState !in terminalStates), "stop_this_session_only" to true, "stop_other_sessions" to false
        )))
    }

    route("POST", "call-events/client-event") { r ->
        calls.clientEvents += r.body
        BackendStub.Reply(200, mapOf("status" to "RECORDED"))
    }

    route("POST", "attestation/challenge") { _ ->
        BackendStub.Reply(200, mapOf("status" to "CREATED", "nonce" to state.newId(), "expires_in_ms" to 60_000L))
    }

    // No Play Integrity verdict can be checked here; the shadow attestation is reported as degraded.
    route("POST", "attestation/verify") { _ ->
        BackendStub.Reply(200, mapOf("status" to "DEGRADED", "reason" to "INTEGRITY_VERDICT_UNAVAILABLE", "attestation_verified" to false))
    }

    route("POST", "security/unknown-device-phone/action-context") { r ->
        val device = state.devices[r.body.str("caller_device_id").orEmpty()]
        if (device != null && device.publicKey?.trim() == r.body.str("updated_public_key")?.trim()) {
            return@route BackendStub.Reply(200, mapOf("success" to true, "notification_due" to false))
        }
        val account = device?.let { state.accounts[it.userId] }
        BackendStub.Reply(200, mapOf(
            "success" to true, "notification_due" to true, "incident_id" to state.newId(),
            "phone_number" to account?.phones?.firstOrNull(), "notification_email" to account?.email, "email_sent" to (account != null)
        ))
    }
}
