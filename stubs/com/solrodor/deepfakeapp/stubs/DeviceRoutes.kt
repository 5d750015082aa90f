// Part of the backend stand-in (see BackendStub.kt), standing in for the server's device endpoints:
// adding an extra phone (approved on a trusted phone by pairing code), replacing a
// phone (approved on the old phone, or a security wait with its own clock when it is unavailable),
// re-enrolling this phone (e-mail authorisation: the link goes to BackendState.outbox), the flash
// calls of these flows, the change of an open request's route, and the trusted phone's approval
// endpoints. Signatures are verified for real with the device keys. Helpers below do what the other
// phone or the account owner's mailbox would.
package com.solrodor.deepfakeapp.stubs

import com.google.gson.JsonObject
import java.security.KeyPairGenerator
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

private fun JsonObject.str(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString?.trim()
private fun JsonObject.bool(name: String): Boolean? = get(name)?.takeIf { !it.isJsonNull }?.asBoolean

class DeviceRoutes(private val state: BackendState) {
    /** One addition, replacement or re-enrolment request of a device that the account does not know yet. */
    class Flow(
        val type: String, // DEVICE_ADDITION, DEVICE_REPLACEMENT, REENROLLMENT
        val requestId: String,
        val token: String,
        val userId: String,
        val deviceId: String,
        val publicKey: String,
        var description: String,
        var phone: String,
        val model: String?,
        var status: String,
        /** addition: the trusted phone asked to approve; replacement/re-enrolment: the device replaced */
        var otherDeviceId: String? = null,
        var oldDeviceAvailable: Boolean? = null,
        var reason: String? = null,
        var reasonDetails: String? = null,
        /** what the new device must sign next */
        var payload: String? = null,
        var pairingCode: String? = null,
        /** what the approving phone signs, issued when its pairing code is verified */
        var approvalPayload: String? = null,
        var flashCall: BackendState.FlashCall? = null,
        var flashExpiresAtMs: Long = 0,
        var emailToken: String? = null,
        var emailAuthorized: Boolean = false,
        var securityWaitUntilMs: Long = 0,
        var failureReason: String? = null,
        val expiresAtMs: Long,
    )

    val flows = ConcurrentHashMap<String, Flow>()
    /** The stand-in's clock for the security wait; a test moves it on with [advanceClock]. */
    var clockOffsetMs = 0L
    fun now(): Long = System.currentTimeMillis() + clockOffsetMs
    fun advanceClock(ms: Long) { clockOffsetMs += ms }

    val reasons = listOf(mapOf("code" to "NEW_PHONE", "label" to "עברתי לטלפון חדש"), mapOf("code" to "OTHER", "label" to "אחר"))
    val unavailableReasons = listOf(mapOf("code" to "LOST", "label" to "הטלפון אבד"), mapOf("code" to "STOLEN", "label" to "הטלפון נגנב"),
        mapOf("code" to "BROKEN", "label" to "הטלפון אינו פועל"), mapOf("code" to "OTHER", "label" to "אחר"))

    /** As the trusted (or old) phone would: approve the request without the app on that phone. */
    fun approveFromOtherDevice(requestId: String) = decide(flows.getValue(requestId), approve = true, reason = null)

    fun rejectFromOtherDevice(requestId: String, reason: String? = null) = decide(flows.getValue(requestId), approve = false, reason = reason)

    /**
     * As a new phone of the account would: asks to be added (approved by [approverDeviceId]) and gets
     * its pairing code, which the test types on the trusted phone.
     */
    fun requestAdditionFromNewDevice(userId: String, approverDeviceId: String, description: String, phone: String): Flow {
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val flow = Flow("DEVICE_ADDITION", state.newId(), state.newId(), userId, "new-" + state.newId().take(8),
            Base64.getEncoder().encodeToString(key.public.encoded), description, phone, "Pixel", "EXISTING_DEVICE_APPROVAL_PENDING",
            otherDeviceId = approverDeviceId, pairingCode = newPairingCode(), expiresAtMs = now() + DAY_MS)
        flows[flow.requestId] = flow
        return flow
    }

    /** Follows a re-enrolment link from the mailbox, as the account owner would in a browser. */
    fun followMailLink(link: String): Boolean {
        val token = link.substringAfterLast('/')
        val flow = flows.values.firstOrNull { it.emailToken == token } ?: return false
        flow.emailAuthorized = true
        flow.status = "EMAIL_AUTHORIZED"
        return true
    }

    internal fun decide(flow: Flow, approve: Boolean, reason: String?) {
        flow.approvalPayload = null
        if (!approve) {
            flow.status = "FAILED"
            flow.failureReason = reason ?: "הבקשה נדחתה בטלפון המאשר."
            return
        }
        flow.pairingCode = null
        flow.status = if (flow.type == "DEVICE_REPLACEMENT") "OLD_DEVICE_APPROVED" else "EXISTING_DEVICE_APPROVED"
    }

    internal fun newPairingCode(): String = (1..PAIRING_CODE_LENGTH).joinToString("") { Random.nextInt(10).toString() }

    internal fun startFlashCall(flow: Flow): BackendState.FlashCall {
        val call = BackendState.FlashCall(state.newId(), flow.phone, flow.deviceId, state.newId(), flow.type)
        state.flashCalls[call.requestId] = call
        flow.flashCall = call
        flow.flashExpiresAtMs = now() + 20_000
        flow.status = "PHONE_VERIFICATION_PENDING"
        return call
    }

    internal fun phoneVerified(flow: Flow) {
        flow.flashCall?.confirmed = true
        flow.payload = "device-final:${flow.requestId}:${state.newId()}"
        if (flow.type == "DEVICE_REPLACEMENT" && flow.oldDeviceAvailable == false) {
            flow.securityWaitUntilMs = now() + DAY_MS
        }
        flow.status = if (flow.type == "DEVICE_REPLACEMENT") "FINAL_DEVICE_CONFIRMATION_PENDING" else "PHONE_VERIFIED"
    }

    internal fun securityWaitOpen(flow: Flow) = flow.securityWaitUntilMs > now()

    /** Opens the re-enrolment of [target] by the device [deviceId] holding [publicKey]; its e-mail link goes to the outbox. */
    fun openReenrollment(account: BackendState.Account, target: BackendState.Device, deviceId: String, publicKey: String,
                         description: String?, model: String?): Flow {
        val flow = Flow("REENROLLMENT", state.newId(), state.newId(), account.userId, deviceId, publicKey,
            description ?: target.description.orEmpty(), account.phones.firstOrNull().orEmpty(), model, "EMAIL_AUTHORIZATION_PENDING",
            otherDeviceId = target.deviceId, expiresAtMs = now() + DAY_MS)
        flow.emailToken = state.newId()
        flows[flow.requestId] = flow
        state.reenrollmentRequests[deviceId] = flow.requestId
        state.mail(account.email, "auth/device-reenrollment/authorize-email/${flow.emailToken}")
        return flow
    }

    /** Puts the new (or re-enrolled) device on the account; returns the session it gets. */
    internal fun complete(flow: Flow): Pair<String, String> {
        val trustedToken = state.newId()
        if (flow.type != "DEVICE_ADDITION") flow.otherDeviceId?.let { old -> state.devices.remove(old) }
        state.devices[flow.deviceId] = BackendState.Device(flow.deviceId, flow.userId, flow.publicKey, flow.description,
            flow.model, trusted = true, trustedDeviceToken = trustedToken)
        val phones = state.accounts[flow.userId]?.phones
        if (phones != null && flow.phone.isNotBlank() && flow.phone !in phones) phones += flow.phone
        state.logPhoneEvent(flow.userId, when (flow.type) { "DEVICE_ADDITION" -> "DEVICE_ADDED"; "DEVICE_REPLACEMENT" -> "DEVICE_REPLACED"; else -> "DEVICE_REENROLLED" },
            flow.deviceId, flow.phone.ifBlank { null })
        flow.status = "COMPLETED"
        flow.payload = null
        state.reenrollmentRequests.remove(flow.deviceId, flow.requestId)
        return state.issueToken(flow.userId) to trustedToken
    }

    companion object {
        const val PAIRING_CODE_LENGTH = 6
        const val DAY_MS = 86_400_000L
        fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()
    }
}

private fun fail(status: Int, code: String, message: String) =
    BackendStub.Reply(status, mapOf("success" to false, "code" to code, "message" to message))

private fun ok(vararg fields: Pair<String, Any?>) = BackendStub.Reply(200, mapOf("success" to true, *fields))

fun BackendStub.deviceRoutes(state: BackendState): DeviceRoutes {
    val devices = DeviceRoutes(state)

    fun flowOf(requestId: String?, token: String?, deviceId: String?): DeviceRoutes.Flow? =
        requestId?.let { devices.flows[it] }?.takeIf { it.token == token && (deviceId == null || it.deviceId == deviceId) }

    fun device(d: BackendState.Device?, fallbackId: String?) = d?.let {
        mapOf("database_id" to it.deviceId, "device_id" to it.deviceId, "description" to (it.description ?: it.model),
            "primary_phone_number" to state.accounts[it.userId]?.phones?.firstOrNull())
    } ?: fallbackId?.let { mapOf("database_id" to it, "device_id" to it) }

    fun requested(flow: DeviceRoutes.Flow) = mapOf("database_id" to flow.deviceId, "device_id" to flow.deviceId,
        "description" to flow.description, "primary_phone_number" to flow.phone)

    fun flashFields(flow: DeviceRoutes.Flow): Array<Pair<String, Any?>> {
        val call = flow.flashCall ?: return emptyArray()
        return arrayOf("phone_verification_request_id" to call.requestId, "phone_number" to call.phone,
            "gateway_phone_number" to state.gatewayPhone, "nonce" to call.nonce,
            "verification_expires_at" to DeviceRoutes.iso(flow.flashExpiresAtMs))
    }

    fun pairingFields(flow: DeviceRoutes.Flow): Array<Pair<String, Any?>> = arrayOf(
        "pairing_required" to (flow.pairingCode != null), "pairing_code" to flow.pairingCode,
        "pairing_code_length" to flow.pairingCode?.let { DeviceRoutes.PAIRING_CODE_LENGTH })

    fun signed(flow: DeviceRoutes.Flow, signature: String?): Boolean {
        val payload = flow.payload ?: return false
        return !signature.isNullOrBlank() && state.verify(flow.publicKey, payload.toByteArray(), signature)
    }

    /** The account of an action token handed out by login (or by a route change). */
    fun actionUser(token: String?): BackendState.Account? = token?.let { state.deviceActionTokens[it] }?.let { state.accounts[it] }

    // ---- addition of an extra phone ----
    route("POST", "auth/device-addition/approving-devices") { req ->
        val account = actionUser(req.body.str("user_action_token")) ?: return@route fail(401, "ACTION_TOKEN_INVALID", "תוקף אישור ההתחברות פג.")
        val trusted = state.devices.values.filter { it.userId == account.userId && it.deviceId != req.body.str("device_id") }
        if (trusted.isEmpty()) return@route fail(409, "NO_TRUSTED_DEVICE", "אין בחשבון טלפון פעיל שיכול לאשר את ההוספה.")
        ok("devices" to trusted.map { mapOf("database_id" to it.deviceId, "device_id" to it.deviceId, "description" to (it.description ?: it.model ?: it.deviceId)) })
    }

    route("POST", "auth/device-addition/start") { req ->
        val b = req.body
        val account = actionUser(b.str("device_action_token")) ?: return@route fail(401, "ACTION_TOKEN_INVALID", "תוקף אישור ההתחברות פג.")
        val approver = b.str("approving_device_id")?.let { state.devices[it] }?.takeIf { it.userId == account.userId }
            ?: return@route fail(400, "APPROVING_DEVICE_REQUIRED", "יש לבחור טלפון פעיל שיאשר את ההוספה.")
        val phone = b.str("phone_number").orEmpty()
        if (!Regex("^\\+9725\\d{8}$").matches(phone)) return@route fail(400, "INVALID_PHONE", "מספר הטלפון אינו תקין.")
        val flow = DeviceRoutes.Flow("DEVICE_ADDITION", state.newId(), state.newId(), account.userId, b.str("device_id").orEmpty(),
            b.str("public_key").orEmpty(), b.str("device_description").orEmpty(), phone, b.str("device_model"), "DEVICE_CHALLENGE_ISSUED",
            otherDeviceId = approver.deviceId, expiresAtMs = devices.now() + DeviceRoutes.DAY_MS)
        flow.payload = "device-addition:${flow.requestId}:${state.newId()}"
        devices.flows[flow.requestId] = flow
        ok("request_id" to flow.requestId, "device_addition_token" to flow.token, "signature_payload" to flow.payload,
            "device_id" to flow.deviceId, "device_description" to flow.description, "phone_number" to phone,
            "request_expires_at" to DeviceRoutes.iso(flow.expiresAtMs), "status" to flow.status, "next_step" to "SIGN_DEVICE_CHALLENGE",
            "can_change_route" to true, "message" to "הבקשה נפתחה. הטלפון \"${approver.description ?: approver.deviceId}\" יתבקש לאשר.")
    }

    route("POST", "auth/device-addition/confirm-device") { req ->
        val flow = flowOf(req.body.str("request_id"), req.body.str("request_token"), req.body.str("device_id"))
            ?: return@route fail(404, "REQUEST_NOT_FOUND", "הבקשה לא נמצאה.")
        if (!signed(flow, req.body.str("signature"))) return@route fail(401, "SIGNATURE_INVALID", "חתימת המכשיר אינה תקינה.")
        flow.payload = null
        flow.pairingCode = devices.newPairingCode()
        flow.status = "EXISTING_DEVICE_APPROVAL_PENDING"
        ok("status" to flow.status, "next_step" to "WAIT_FOR_EXISTING_DEVICE_APPROVAL", *pairingFields(flow))
    }

    fun additionStatus(flow: DeviceRoutes.Flow): BackendStub.Reply = ok(
        "status" to flow.status, "device_description" to flow.description, "phone_number" to flow.phone,
        "request_expires_at" to DeviceRoutes.iso(flow.expiresAtMs),
        "user_instruction" to if (flow.status == "EXISTING_DEVICE_APPROVAL_PENDING") "הזן את קוד ההתאמה בטלפון המאשר, במסך אישור מכשיר חדש." else null,
        *(if (flow.status == "PHONE_VERIFICATION_PENDING") flashFields(flow) else emptyArray()),
        "flash_call_nonce" to flow.flashCall?.nonce, "flash_call_expires_at" to flow.flashCall?.let { DeviceRoutes.iso(flow.flashExpiresAtMs) },
        "can_retry_flash_call" to (flow.status == "PHONE_VERIFICATION_PENDING" && devices.now() > flow.flashExpiresAtMs),
        "can_retry_existing_device_approval" to (flow.status == "FAILED" && flow.failureReason != null),
        "can_cancel" to (flow.status != "COMPLETED" && flow.status != "CANCELLED"),
        "can_change_route" to (flow.status == "EXISTING_DEVICE_APPROVAL_PENDING"),
        *pairingFields(flow), "final_signature_payload" to (if (flow.status == "PHONE_VERIFIED") flow.payload else null),
        "user_id" to flow.userId, "failure_reason" to flow.failureReason)

    route("GET", "auth/device-addition/status/{requestId}") { req ->
        val flow = flowOf(req.segments["requestId"], req.query["device_addition_token"], req.query["device_id"])
            ?: return@route fail(404, "REQUEST_NOT_FOUND", "הבקשה לא נמצאה.")
        additionStatus(flow)
    }

    route("POST", "auth/device-addition/retry-existing-device-approval") { req ->
        val flow = flowOf(req.body.str("request_id"), req.body.str("request_token"), req.body.str("device_id"))
            ?: return@route fail(404, "REQUEST_NOT_FOUND", "הבקשה לא נמצאה.")
        flow.failureReason = null
        flow.pairingCode = devices.newPairingCode()
        flow.status = "EXISTING_DEVICE_APPROVAL_PENDING"
        additionStatus(flow)
    }

    route("POST", "auth/device-addition/start-phone-verification") { req ->
        val flow = flowOf(req.body.str("request_id"), req.body.str("request_token"), req.body.str("device_id"))
            ?: return@route fail(404, "REQUEST_NOT_FOUND", "הבקשה לא נמצאה.")
        if (flow.status != "EXISTING_DEVICE_APPROVED") return@route fail(409, "NOT_APPROVED", "הבקשה טרם אושרה בטלפון המאשר.")
        devices.startFlashCall(flow)
        ok("status" to flow.status, "request_id" to flow.requestId, "device_id" to flow.deviceId, *flashFields(flow),
            "verification_method" to "FLASH_CALL", "next_step" to "WAIT_FOR_FLASH_CALL")
    }

    route("POST", "auth/device-addition/retry-flash-call") { req ->
        val flow = flowOf(req.body.str("addition_request_id"), req.body.str("request_token"), req.body.str("device_id"))
            ?: return@route fail(404, "REQUEST_NOT_FOUND", "הבקשה לא נמצאה.")
        devices.startFlashCall(flow)
        ok("status" to flow.status, *flashFields(flow))
    }

    route("POST", "auth/device-addition/confirm-flash-call") { req ->
        val b = req.body
        val flow = flowOf(b.str("request_id"), b.str("request_token"), b.str("device_id"))
        val call = flow?.flashCall
        if (flow == null || call == null || call.requestId != b.str("verification_request_id") || call.nonce != b.str("nonce") ||
            b.str("caller_phone") != state.gatewayPhone || devices.now() > flow.flashExpiresAtMs
        ) return@route fail(400, "FLASH_CALL_MISMATCH", "שיחת האימות אינה תואמת.")
        devices.phoneVerified(flow)
        ok("status" to flow.status)
    }

    route("POST", "auth/device-addition/final-challenge") { req ->
        val flow = flowOf(req.body.str("request_id"), req.body.str("request_token"), req.body.str("device_id"))
            ?: return@route fail(404, "REQUEST_NOT_FOUND", "הבקשה לא נמצאה.")
        if (flow.status != "PHONE_VERIFIED") return@route fail(409, "PHONE_NOT_VERIFIED", "מספר הטלפון טרם אומת.")
        ok("signature_payload" to flow.payload)
    }

    route("POST", "auth/device-addition/confirm-final-device") { req ->
        val flow = flowOf(req.body.str("request_id"), req.body.str("request_token"), req.body.str("device_id"))
            ?: return@route fail(404, "REQUEST_NOT_FOUND", "הבקשה לא נמצאה.")
        // The app sends the signature in the field named signature_payload.
        if (flow.status != "PHONE_VERIFIED" || !signed(flow, req.body.str("signature_payload"))) {
            return@route fail(401, "SIGNATURE_INVALID", "חתימת המכשיר אינה תקינה.")
        }
        val (token, trustedToken) = devices.complete(flow)
        ok("status" to "COMPLETED", "token" to token, "trusted_device_token" to trustedToken, "user_id" to flow.userId,
            "identity_id" to flow.userId, "phone_number" to flow.phone, "device_description" to flow.description,
            "authentication_required" to false)
    }

    route("POST", "auth/device-addition/cancel") { req ->
        val flow = flowOf(req.body.str("requestId"), req.body.str("requestToken"), req.body.str("deviceId"))
            ?: return@route fail(404, "REQUEST_NOT_FOUND", "הבקשה לא נמצאה.")
        flow.status = "CANCELLED"
        ok("message" to "בקשת הוספת המכשיר בוטלה.")
    }

    // ---- change of route: the open request is cancelled and a new action token opens the route chosen ----
    route("POST", "auth/device-operation/change-route") { req ->
        val b = req.body
        val flow = flowOf(b.str("request_id"), b.str("addition_request_token") ?: b.str("replacement_request_token"), b.str("device_id"))
            ?.takeIf { it.status != "COMPLETED" && it.status != "CANCELLED" }
            ?: return@route fail(404, "REQUEST_NOT_FOUND", "הבקשה לא נמצאה.")
        if (b.str("target_action") == if (flow.type == "DEVICE_REPLACEMENT") "REPLACE_EXISTING_DEVICE" else "ADD_ADDITIONAL_DEVICE") {
            return@route ok("unchanged" to true, "message" to "המסלול שנבחר כבר פעיל.")
        }
        flow.status = "CANCELLED"
        val token = state.newId().also { state.deviceActionTokens[it] = flow.userId }
        ok("device_action_token" to token, "device_action_token_expires_in_seconds" to 900, "message" to "הבקשה הקודמת בוטלה.")
    }

    // ---- replacement of a phone, and the device list re-enrolment also uses ----
    route("POST", "auth/device-replacement/active-devices") { req ->
        val account = actionUser(req.body.str("device_action_token")) ?: return@route fail(401, "ACTION_TOKEN_INVALID", "תוקף אישור ההתחברות פג.")
        ok("devices" to state.devices.values.filter { it.userId == account.userId }.map { device(it, null) },
            "available_replacement_reasons" to devices.reasons, "unavailable_replacement_reasons" to devices.unavailableReasons)
    }

    route("POST", "auth/device-replacement/start") { req ->
        val b = req.body
        val account = actionUser(b.str("device_action_token")) ?: return@route fail(401, "ACTION_TOKEN_INVALID", "תוקף אישור ההתחברות פג.")
        val source = b.str("source_device_id")?.let { state.devices[it] }?.takeIf { it.userId == account.userId }
            ?: return@route fail(404, "SOURCE_DEVICE_NOT_FOUND", "המכשיר שנבחר להחלפה לא נמצא.")
        val flow = DeviceRoutes.Flow("DEVICE_REPLACEMENT", state.newId(), state.newId(), account.userId, b.str("new_device_id").orEmpty(),
            b.str("new_device_public_key").orEmpty(), b.str("new_device_description").orEmpty(),
            account.phones.firstOrNull().orEmpty(), b.str("new_device_model"), "NEW_DEVICE_CHALLENGE_ISSUED",
            otherDeviceId = source.deviceId, oldDeviceAvailable = b.bool("old_device_availability") == true,
            reason = b.str("replacement_reason"), reasonDetails = b.str("replacement_reason_details"), expiresAtMs = devices.now() + DeviceRoutes.DAY_MS)
        flow.payload = "device-replacement:${flow.requestId}:${state.newId()}"
        devices.flows[flow.requestId] = flow
        ok("request_id" to flow.requestId, "device_replacement_token" to flow.token, "status" to flow.status,
            "source_device" to device(source, null), "requested_device" to requested(flow), "old_device_available" to flow.oldDeviceAvailable,
            "replacement_reason" to flow.reason, "replacement_reason_details" to flow.reasonDetails,
            "request_expires_at" to DeviceRoutes.iso(flow.expiresAtMs), "signature_payload" to flow.payload, "next_step" to "SIGN_NEW_DEVICE_CHALLENGE")
    }

    route("POST", "auth/device-replacement/confirm-new-device") { req ->
        val flow = flowOf(req.body.str("request_id"), req.body.str("device_replacement_token"), req.body.str("device_id"))
            ?: return@route fail(404, "REQUEST_NOT_FOUND", "הבקשה לא נמצאה.")
        if (!signed(flow, req.body.str("signature"))) return@route fail(401, "SIGNATURE_INVALID", "חתימת המכשיר אינה תקינה.")
        flow.payload = null
        if (flow.oldDeviceAvailable == true) {
            flow.pairingCode = devices.newPairingCode()
            flow.status = "OLD_DEVICE_APPROVAL_PENDING"
        } else {
            devices.startFlashCall(flow)
        }
        ok("status" to flow.status, *pairingFields(flow), *flashFields(flow))
    }

    fun replacementStatus(flow: DeviceRoutes.Flow): BackendStub.Reply {
        val call = flow.flashCall
        val waiting = flow.securityWaitUntilMs > 0
        return ok("status" to flow.status, "can_retry_flash_call" to (flow.status == "PHONE_VERIFICATION_PENDING" && devices.now() > flow.flashExpiresAtMs),
            "phone_verification" to call?.let { mapOf("status" to flow.status, "phone_number" to it.phone, "gateway_phone_number" to state.gatewayPhone,
                "nonce" to it.nonce, "expires_at" to DeviceRoutes.iso(flow.flashExpiresAtMs)) },
            "phone_verification_request_id" to call?.requestId,
            "old_device_challenge" to flow.pairingCode?.let { mapOf("instruction" to "הזן את קוד ההתאמה בטלפון הישן, במסך אישור מכשיר חדש.",
                "pairing_required" to true, "pairing_code" to it, "pairing_code_length" to DeviceRoutes.PAIRING_CODE_LENGTH) },
            "source_device" to device(flow.otherDeviceId?.let { state.devices[it] }, flow.otherDeviceId), "requested_device" to requested(flow),
            "old_device_available" to flow.oldDeviceAvailable, "replacement_reason" to flow.reason, "replacement_reason_details" to flow.reasonDetails,
            "request_expires_at" to DeviceRoutes.iso(flow.expiresAtMs), "can_cancel" to (flow.status != "COMPLETED"),
            "security_wait_required" to waiting, "security_wait_completed" to (waiting && !devices.securityWaitOpen(flow)),
            "security_wait_until" to (if (waiting) DeviceRoutes.iso(flow.securityWaitUntilMs) else null),
            "security_wait_remaining_seconds" to ((flow.securityWaitUntilMs - devices.now()).coerceAtLeast(0) / 1000),
            "final_challenge" to (if (flow.status == "FINAL_DEVICE_CONFIRMATION_PENDING" && !devices.securityWaitOpen(flow)) mapOf("signature_payload" to flow.payload) else null),
            "failure_reason" to flow.failureReason)
    }

    route("POST", "auth/device-replacement/status") { req ->
        val flow = flowOf(req.body.str("requestId"), req.body.str("requestToken"), req.body.str("deviceId"))
            ?: return@route fail(404, "REQUEST_NOT_FOUND", "הבקשה לא נמצאה.")
        replacementStatus(flow)
    }

    route("POST", "auth/device-replacement/start-phone-verification") { req ->
        val flow = flowOf(req.body.str("request_id"), req.body.str("device_replacement_token"), req.body.str("device_id"))
            ?: return@route fail(404, "REQUEST_NOT_FOUND", "הבקשה לא נמצאה.")
        if (flow.status != "OLD_DEVICE_APPROVED") return@route fail(409, "NOT_APPROVED", "הבקשה טרם אושרה בטלפון הישן.")
        devices.startFlashCall(flow)
        ok("status" to flow.status, "next_step" to "WAIT_FOR_FLASH_CALL", *flashFields(flow))
    }

    route("POST", "auth/device-replacement/retry-flash-call") { req ->
        val flow = flowOf(req.body.str("replacement_request_id"), req.body.str("replacement_token"), req.body.str("device_id"))
            ?: return@route fail(404, "REQUEST_NOT_FOUND", "הבקשה לא נמצאה.")
        devices.startFlashCall(flow)
        ok("status" to flow.status, *flashFields(flow))
    }

    route("POST", "auth/device-replacement/confirm-flash-call") { req ->
        val b = req.body
        val flow = flowOf(b.str("device_replacement_request_id"), b.str("device_replacement_token"), b.str("device_id"))
        val call = flow?.flashCall
        if (flow == null || call == null || call.requestId != b.str("request_id") || call.nonce != b.str("nonce") ||
            b.str("caller_phone") != state.gatewayPhone || devices.now() > flow.flashExpiresAtMs
        ) return@route fail(400, "FLASH_CALL_MISMATCH", "שיחת האימות אינה תואמת.")
        devices.phoneVerified(flow)
        ok("status" to flow.status)
    }

    route("POST", "auth/device-replacement/final-challenge") { req ->
        val flow = flowOf(req.body.str("request_id"), req.body.str("device_replacement_token"), req.body.str("device_id"))
            ?: return@route fail(404, "REQUEST_NOT_FOUND", "הבקשה לא נמצאה.")
        if (flow.status != "FINAL_DEVICE_CONFIRMATION_PENDING") return@route fail(409, "PHONE_NOT_VERIFIED", "מספר הטלפון טרם אומת.")
        if (devices.securityWaitOpen(flow)) {
            return@route ok("security_wait_required" to true, "security_wait_completed" to false,
                "security_wait_until" to DeviceRoutes.iso(flow.securityWaitUntilMs),
                "security_wait_remaining_seconds" to (flow.securityWaitUntilMs - devices.now()) / 1000)
        }
        ok("signature_payload" to flow.payload, "security_wait_required" to (flow.securityWaitUntilMs > 0), "security_wait_completed" to true)
    }

    route("POST", "auth/device-replacement/confirm-final-device") { req ->
        val flow = flowOf(req.body.str("request_id"), req.body.str("device_replacement_token"), req.body.str("device_id"))
            ?: return@route fail(404, "REQUEST_NOT_FOUND", "הבקשה לא נמצאה.")
        if (flow.status != "FINAL_DEVICE_CONFIRMATION_PENDING" || devices.securityWaitOpen(flow) || !signed(flow, req.body.str("signature"))) {
            return@route fail(401, "SIGNATURE_INVALID", "חתימת המכשיר אינה תקינה.")
        }
        val previous = device(flow.otherDeviceId?.let { state.devices[it] }, flow.otherDeviceId)
        val (token, trustedToken) = devices.complete(flow)
        ok("status" to "COMPLETED", "request_id" to flow.requestId, "token" to token, "trusted_device_token" to trustedToken,
            "user_id" to flow.userId, "device_id" to flow.deviceId, "device_database_id" to flow.deviceId, "device_description" to flow.description,
            "identity_id" to flow.userId, "primary_phone_number" to flow.phone, "current_device" to true, "authentication_required" to false,
            "previous_device" to previous)
    }

    route("POST", "auth/device-replacement/cancel") { req ->
        val flow = flowOf(req.body.str("requestId"), req.body.str("requestToken"), req.body.str("deviceId"))
            ?: return@route fail(404, "REQUEST_NOT_FOUND", "הבקשה לא נמצאה.")
        flow.status = "CANCELLED"
        ok("message" to "בקשת החלפת המכשיר בוטלה.")
    }

    // ---- re-enrolment of this phone (e-mail authorisation, then the key signature) ----
    route("POST", "auth/device-reenrollment/start") { req ->
        val b = req.body
        val account = actionUser(b.str("authorization_action_token")) ?: return@route fail(401, "ACTION_TOKEN_INVALID", "תוקף אישור ההתחברות פג.")
        val target = b.str("target_device_id")?.let { state.devices[it] }?.takeIf { it.userId == account.userId }
            ?: return@route fail(404, "SOURCE_DEVICE_NOT_FOUND", "הטלפון שנבחר להפעלה מחדש לא נמצא.")
        val flow = devices.openReenrollment(account, target, b.str("replacement_device_id").orEmpty(), b.str("public_key").orEmpty(),
            b.str("device_description"), b.str("device_model"))
        ok("request_id" to flow.requestId, "requested_device" to requested(flow), "source_device" to device(target, null),
            "deep_link" to "verifro://reenrollment?reenrollment_request_id=${flow.requestId}", "next_step" to "WAIT_FOR_EMAIL_AUTHORIZATION",
            "email_sent" to true, "message" to "נשלח אליך מייל. לחץ על הכפתור במייל כדי להמשיך.")
    }

    // The link in the mail, opened in a browser.
    route("GET", "auth/device-reenrollment/authorize-email/{token}") { req ->
        if (devices.followMailLink(req.segments["token"].orEmpty())) ok("message" to "האישור התקבל. חזור לאפליקציה.")
        else fail(404, "LINK_INVALID", "הקישור אינו תקף.")
    }

    fun reenrollmentOf(requestId: String?, deviceId: String?): DeviceRoutes.Flow? = devices.flows.values.firstOrNull {
        it.type == "REENROLLMENT" && it.deviceId == deviceId && it.status != "COMPLETED" && (requestId == null || it.requestId == requestId)
    }

    route("POST", "auth/device-reenrollment/action-context") { req ->
        val flow = reenrollmentOf(req.body.str("reenrollment_request_id"), req.body.str("device_id"))
            ?: return@route fail(404, "REENROLLMENT_NOT_FOUND", "בקשת ההפעלה מחדש לא נמצאה.")
        ok("reenrollment_request_id" to flow.requestId, "notification_due" to false, "email_authorized" to flow.emailAuthorized,
            "deep_link" to "verifro://reenrollment?reenrollment_request_id=${flow.requestId}")
    }

    route("POST", "auth/device-reenrollment/request-email-authorization") { req ->
        val flow = devices.flows[req.body.str("requestId")]?.takeIf { it.type == "REENROLLMENT" }
            ?: return@route fail(404, "REENROLLMENT_NOT_FOUND", "בקשת ההפעלה מחדש לא נמצאה.")
        flow.emailToken = state.newId()
        state.accounts[flow.userId]?.let { state.mail(it.email, "auth/device-reenrollment/authorize-email/${flow.emailToken}") }
        ok("message" to "מייל האימות נשלח שוב.")
    }

    route("POST", "auth/device-reenrollment/challenge") { req ->
        val flow = reenrollmentOf(req.body.str("requestId"), req.body.str("device_id"))
            ?: return@route fail(404, "REENROLLMENT_NOT_FOUND", "בקשת ההפעלה מחדש לא נמצאה.")
        if (!flow.emailAuthorized) return@route fail(428, "EMAIL_AUTHORIZATION_PENDING", "אימות המייל טרם הושלם.")
        if (req.body.str("public_key") != flow.publicKey) return@route fail(409, "PUBLIC_KEY_MISMATCH", "המפתח של המכשיר השתנה.")
        val challenge = state.newId()
        flow.payload = "device-reenrollment:${flow.requestId}:$challenge"
        ok("challenge" to challenge, "challenge_token" to flow.token, "signing_payload" to flow.payload)
    }

    route("POST", "auth/device-reenrollment/complete") { req ->
        val b = req.body
        val flow = reenrollmentOf(b.str("requestId"), b.str("device_id"))
            ?: return@route fail(404, "REENROLLMENT_NOT_FOUND", "בקשת ההפעלה מחדש לא נמצאה.")
        if (!flow.emailAuthorized) return@route fail(428, "EMAIL_AUTHORIZATION_PENDING", "אימות המייל טרם הושלם.")
        if (b.str("challenge_token") != flow.token || flow.payload?.endsWith(":" + b.str("challenge")) != true ||
            !signed(flow, b.str("device_signed_payload"))
        ) return@route fail(401, "SIGNATURE_INVALID", "חתימת המכשיר אינה תקינה.")
        devices.complete(flow)
        ok("code" to "COMPLETED", "device_description" to flow.description, "user_id" to flow.userId, "phone_number" to flow.phone,
            "message" to "ההפעלה מחדש הושלמה בהצלחה. יש להתחבר מחדש.")
    }

    // ---- the trusted (or old) phone's approval screen ----
    fun approver(req: BackendStub.Request, deviceId: String?): BackendState.Device? {
        val byToken = req.headers["x-trusted-device-token"]?.takeIf { it.isNotBlank() }
            ?.let { token -> state.devices.values.firstOrNull { it.trustedDeviceToken == token } }
        val bySession = state.accountOf(req.bearer)?.let { account -> deviceId?.let { state.devices[it] }?.takeIf { it.userId == account.userId } }
        return (byToken ?: bySession)?.takeIf { deviceId == null || it.deviceId == deviceId }
    }

    fun awaiting(device: BackendState.Device) = devices.flows.values.filter {
        it.userId == device.userId && it.otherDeviceId == device.deviceId &&
            (it.status == "EXISTING_DEVICE_APPROVAL_PENDING" || it.status == "OLD_DEVICE_APPROVAL_PENDING") && it.expiresAtMs > devices.now()
    }

    fun masked(phone: String) = if (phone.length > 4) "*".repeat(phone.length - 4) + phone.takeLast(4) else phone

    route("GET", "auth/device-approvals/pending") { req ->
        val device = approver(req, req.query["device_id"]) ?: return@route fail(401, "TRUSTED_DEVICE_REQUIRED", "המכשיר אינו מהימן בחשבון.")
        ok("requests" to awaiting(device).map { flow ->
            mapOf("request_id" to flow.requestId, "request_type" to flow.type,
                "title" to if (flow.type == "DEVICE_REPLACEMENT") "בקשה להחלפת מכשיר" else "בקשה להוספת מכשיר",
                "requested_device" to mapOf("device_id" to flow.deviceId, "description" to flow.description, "device_model" to flow.model),
                "source_device" to (if (flow.type == "DEVICE_REPLACEMENT") mapOf("device_id" to device.deviceId, "description" to device.description) else null),
                "masked_requested_phone_number" to masked(flow.phone), "expires_at" to DeviceRoutes.iso(flow.expiresAtMs))
        }, "pairing_code_length" to DeviceRoutes.PAIRING_CODE_LENGTH)
    }

    route("POST", "auth/device-approvals/challenge") { req ->
        val device = approver(req, req.body.str("device_id")) ?: return@route fail(401, "TRUSTED_DEVICE_REQUIRED", "המכשיר אינו מהימן בחשבון.")
        val flow = awaiting(device).firstOrNull { it.pairingCode != null && it.pairingCode == req.body.str("pairing_code") }
            ?: return@route fail(400, "PAIRING_CODE_INVALID", "קוד ההתאמה שגוי או שפג תוקפו.")
        flow.approvalPayload = "device-approval:${flow.requestId}:${state.newId()}"
        val replacement = flow.type == "DEVICE_REPLACEMENT"
        ok("request_type" to flow.type, "request_id" to flow.requestId,
            "title" to if (replacement) "אישור החלפת מכשיר" else "אישור הוספת מכשיר",
            "question" to "האם לאשר את המכשיר \"${flow.description}\" בחשבונך?",
            "requested_device" to mapOf("device_id" to flow.deviceId, "description" to flow.description, "device_model" to flow.model),
            "source_device" to (if (replacement) mapOf("device_id" to device.deviceId, "description" to device.description) else null),
            "requested_phone_number" to flow.phone, "masked_requested_phone_number" to masked(flow.phone),
            "source_primary_phone_number" to (if (replacement) state.accounts[flow.userId]?.phones?.firstOrNull() else null),
            "replacement_reason" to flow.reason, "replacement_reason_details" to flow.reasonDetails,
            "challenge_expires_at" to DeviceRoutes.iso(devices.now() + 300_000), "signature_payload_version" to "1",
            "signature_payload" to flow.approvalPayload)
    }

    route("POST", "auth/device-approvals/decision") { req ->
        val b = req.body
        val device = approver(req, b.str("device_id")) ?: return@route fail(401, "TRUSTED_DEVICE_REQUIRED", "המכשיר אינו מהימן בחשבון.")
        val flow = awaiting(device).firstOrNull { it.requestId == b.str("request_id") && it.approvalPayload != null }
            ?: return@route fail(404, "REQUEST_NOT_FOUND", "הבקשה אינה ממתינה לאישור.")
        val key = device.publicKey
        val signature = b.str("signature")
        if (key == null || signature.isNullOrBlank() || !state.verify(key, flow.approvalPayload!!.toByteArray(), signature)) {
            return@route fail(401, "SIGNATURE_INVALID", "חתימת המכשיר המאשר אינה תקינה.")
        }
        val approve = b.str("decision") == "APPROVE"
        devices.decide(flow, approve, b.str("rejection_reason"))
        ok("status" to flow.status, "message" to if (approve) "הבקשה אושרה. המכשיר החדש ימשיך בתהליך." else "הבקשה נדחתה.")
    }

    return devices
}

