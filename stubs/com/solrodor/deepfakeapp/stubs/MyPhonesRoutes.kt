// Part of the backend stand-in (see BackendStub.kt), standing in for the server's my-phones endpoints:
// the devices of the account with the numbers bound to them, adding a number to a device
// (device signature, flash call from the gateway number, final confirmation signed on the device),
// a number detected in a call, a transfer from another device of the account (approved or rejected
// on that device, or continued with the account password), cancel, remove and set-primary (signed
// payloads). Every signature is verified with the device keys of BackendState.
package com.solrodor.deepfakeapp.stubs

import com.google.gson.JsonObject
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

private fun JsonObject.str(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString?.trim()
private fun JsonObject.bool(name: String): Boolean? = get(name)?.takeIf { !it.isJsonNull }?.asBoolean

class MyPhonesRoutes(private val state: BackendState) {
    class Binding(val bindingId: String, val userId: String, var deviceId: String, val phone: String, var isPrimary: Boolean)

    class BindingRequest(
        val requestId: String,
        val userId: String,
        val actionType: String, // ADD, TRANSFER
        val requestSource: String, // USER, CALL_DETECTED
        val phone: String,
        val deviceId: String,
        var status: String,
        var sourceBindingId: String? = null,
        var sourceDeviceId: String? = null,
        var initialPayload: String? = null,
        var flashCall: BackendState.FlashCall? = null,
        var flashExpiresAtMs: Long = 0,
        var approvalPayload: String? = null,
        var rejectionPayload: String? = null,
        var sourceApprovedAtMs: Long? = null,
        var sourceUnavailable: Boolean = false,
        var reauthenticatedAtMs: Long? = null,
        var finalPayload: String? = null,
        var failureReason: String? = null,
        var notified: Boolean = false,
    )

    val bindings = ConcurrentHashMap<String, Binding>()
    val requests = ConcurrentHashMap<String, BindingRequest>()
    private val seededUsers = ConcurrentHashMap.newKeySet<String>()

    /**
     * The account's numbers as the server keeps them; the first time, each is bound to the account's
     * trusted device (else any of its devices).
     */
    fun bindingsOf(userId: String): List<Binding> {
        if (seededUsers.add(userId)) {
            val userDevices = state.devices.values.filter { it.userId == userId }
            val firstDevice = userDevices.firstOrNull { it.trusted } ?: userDevices.firstOrNull()
            val account = state.accounts[userId]
            if (firstDevice != null && account != null) {
                account.phones.forEachIndexed { index, phone ->
                    if (bindings.values.none { it.phone == normalize(phone) }) {
                        val binding = Binding(state.newId(), userId, firstDevice.deviceId, normalize(phone), index == 0)
                        bindings[binding.bindingId] = binding
                    }
                }
            }
        }
        return bindings.values.filter { it.userId == userId }
    }

    /** The account's primary number, as its bindings say. */
    fun primaryOf(userId: String): String? = bindingsOf(userId).firstOrNull { it.isPrimary }?.phone

    /**
     * As the call flow does when the user called from a number the account does not have on this
     * device: an open request the user acts on from my phones.
     */
    fun detectCallFromNumber(userId: String, deviceId: String, phone: String): BindingRequest {
        val request = BindingRequest(state.newId(), userId, "ADD", "CALL_DETECTED", normalize(phone), deviceId, "ACTION_REQUIRED")
        requests[request.requestId] = request
        return request
    }

    /**
     * As another phone of the account would after its flash call: asks to take over [phone] from the
     * device it is bound to, which then approves or rejects it from my phones.
     */
    fun requestTransferToOtherDevice(userId: String, targetDeviceId: String, phone: String): BindingRequest {
        val bound = bindingsOf(userId).first { it.phone == normalize(phone) }
        val request = BindingRequest(state.newId(), userId, "TRANSFER", "USER", bound.phone, targetDeviceId, "TRANSFER_REQUIRED",
            sourceBindingId = bound.bindingId, sourceDeviceId = bound.deviceId)
        request.approvalPayload = "PHONE_BINDING_TRANSFER_APPROVE:${request.requestId}:${state.newId()}"
        request.rejectionPayload = "PHONE_BINDING_TRANSFER_REJECT:${request.requestId}:${state.newId()}"
        requests[request.requestId] = request
        return request
    }

    internal fun normalize(phone: String?): String {
        val digits = phone.orEmpty().filter { it.isDigit() }
        return when {
            phone.orEmpty().trim().startsWith("+") -> "+$digits"
            digits.startsWith("972") -> "+$digits"
            digits.startsWith("0") && digits.length > 1 -> "+972" + digits.substring(1)
            else -> "+$digits"
        }
    }

    internal fun startFlashCall(request: BindingRequest): BackendState.FlashCall {
        val call = BackendState.FlashCall(state.newId(), request.phone, request.deviceId, state.newId(), "PHONE_BINDING_ADD")
        state.flashCalls[call.requestId] = call
        request.flashCall = call
        request.flashExpiresAtMs = System.currentTimeMillis() + 20_000
        request.status = "FLASH_CALL_PENDING"
        return call
    }

    internal fun issueFinal(request: BindingRequest) {
        request.finalPayload = "PHONE_BINDING_FINAL:${request.requestId}:${state.newId()}"
        request.status = "FINAL_DEVICE_CONFIRMATION_PENDING"
    }

    internal fun pendingDto(r: BindingRequest): Map<String, Any?> = mapOf(
        "request_id" to r.requestId, "action_type" to r.actionType, "request_source" to r.requestSource,
        "status" to r.status, "phone_number" to r.phone, "device_id" to r.deviceId,
        "target_device_description" to state.devices[r.deviceId]?.description,
        "source_binding_id" to r.sourceBindingId, "source_device_id" to r.sourceDeviceId,
        "source_device_description" to r.sourceDeviceId?.let { state.devices[it]?.description },
        "source_device_approved_at" to r.sourceApprovedAtMs?.let(::iso),
        "source_device_unavailable" to r.sourceUnavailable,
        "account_reauthenticated_at" to r.reauthenticatedAtMs?.let(::iso),
        "phone_verification_request_id" to r.flashCall?.requestId,
        "gateway_phone_number" to r.flashCall?.let { state.gatewayPhone },
        "flash_call_nonce" to r.flashCall?.nonce,
        "flash_call_expires_at" to r.flashCall?.let { iso(r.flashExpiresAtMs) },
        "initial_signature_payload" to r.initialPayload,
        "source_device_approval_signature_payload" to r.approvalPayload,
        "source_device_rejection_signature_payload" to r.rejectionPayload,
        "final_signature_payload" to r.finalPayload,
        "action_android_notification_due" to (r.status == "ACTION_REQUIRED" && !r.notified),
        "can_retry_flash_call" to (r.status == "FLASH_CALL_PENDING"),
        "can_refresh_source_device_approval_challenge" to (r.status == "TRANSFER_REQUIRED"),
        "can_use_source_device_unavailable" to (r.actionType == "TRANSFER" && r.status == "TRANSFER_REQUIRED"),
        "can_refresh_final_challenge" to (r.status == "FINAL_DEVICE_CONFIRMATION_PENDING"),
        "can_cancel" to (r.status !in TERMINAL),
        "failure_reason" to r.failureReason,
    )

    companion object {
        val TERMINAL = setOf("COMPLETED", "CANCELLED", "EXPIRED", "FAILED")
        fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()
    }
}

private fun fail(status: Int, code: String, message: String) =
    BackendStub.Reply(status, mapOf("success" to false, "code" to code, "message" to message))

private fun ok(vararg fields: Pair<String, Any?>) = BackendStub.Reply(200, mapOf("success" to true, *fields))

fun BackendStub.myPhonesRoutes(state: BackendState): MyPhonesRoutes {
    val phones = MyPhonesRoutes(state)
    val unauthorized = fail(401, "UNAUTHORIZED", "Unauthorized")

    fun signedBy(deviceId: String?, payload: String?, signature: String?): Boolean {
        val key = deviceId?.let { state.devices[it] }?.publicKey ?: return false
        return !payload.isNullOrBlank() && !signature.isNullOrBlank() && state.verify(key, payload.toByteArray(), signature)
    }

    fun requestOf(userId: String, requestId: String?): MyPhonesRoutes.BindingRequest? =
        requestId?.let { phones.requests[it] }?.takeIf { it.userId == userId }

    route("GET", "profile/my-phones") { req ->
        val account = state.accountOf(req.bearer) ?: return@route unauthorized
        val bindings = phones.bindingsOf(account.userId)
        val devices = state.devices.values.filter { it.userId == account.userId }.map { device ->
            mapOf(
                "device_id" to device.deviceId, "model" to device.model, "description" to device.description,
                "status" to "ACTIVE",
                "phone_numbers" to bindings.filter { it.deviceId == device.deviceId }.map { b ->
                    mapOf("id" to b.bindingId, "binding_id" to b.bindingId, "phone_number" to b.phone, "is_primary" to b.isPrimary,
                        "is_verified" to true, "status" to "ACTIVE", "can_remove" to !b.isPrimary, "action_required" to false)
                }
            )
        }
        val pending = phones.requests.values.filter { it.userId == account.userId && it.status !in MyPhonesRoutes.TERMINAL }
        ok("devices" to devices, "pending_requests" to pending.map(phones::pendingDto))
    }

    route("PUT", "profile/my-phones/{deviceId}/description") { req ->
        val account = state.accountOf(req.bearer) ?: return@route unauthorized
        val device = state.devices[req.segments["deviceId"]]?.takeIf { it.userId == account.userId }
            ?: return@route fail(404, "DEVICE_NOT_FOUND", "Device not found")
        val description = req.body.str("description").orEmpty()
        if (description.isBlank() || description.length > 60) return@route fail(400, "INVALID_DESCRIPTION", "Description must be 1-60 characters")
        device.description = description
        ok("device" to mapOf("device_id" to device.deviceId, "description" to description))
    }

    route("POST", "profile/my-phones/add/start") { req ->
        val account = state.accountOf(req.bearer) ?: return@route unauthorized
        val phone = phones.normalize(req.body.str("phone_number"))
        val deviceId = req.body.str("device_id").orEmpty()
        if (!Regex("^\\+9725\\d{8}$").matches(phone)) return@route fail(400, "INVALID_PHONE_NUMBER", "Invalid Israeli mobile number")
        if (state.devices[deviceId]?.userId != account.userId) return@route fail(403, "DEVICE_NOT_FOUND", "Device is not on the account")
        phones.bindingsOf(account.userId)
        val bound = phones.bindings.values.firstOrNull { it.phone == phone }
        if (bound != null && bound.userId != account.userId) {
            return@route fail(409, "PHONE_NUMBER_BELONGS_TO_ANOTHER_USER", "Phone belongs to another user")
        }
        if (bound != null && bound.deviceId == deviceId) return@route fail(409, "PHONE_ALREADY_BOUND_TO_DEVICE", "Already bound")
        val request = MyPhonesRoutes.BindingRequest(state.newId(), account.userId, if (bound == null) "ADD" else "TRANSFER", "USER",
            phone, deviceId, "DEVICE_CHALLENGE_ISSUED", sourceBindingId = bound?.bindingId, sourceDeviceId = bound?.deviceId)
        request.initialPayload = "PHONE_BINDING_INITIAL:${request.requestId}:$phone:$deviceId:${state.newId()}"
        phones.requests[request.requestId] = request
        ok("request_id" to request.requestId, "signature_payload" to request.initialPayload, "phone_number" to phone)
    }

    route("POST", "profile/my-phones/action/start") { req ->
        val account = state.accountOf(req.bearer) ?: return@route unauthorized
        val request = requestOf(account.userId, req.body.str("request_id"))
            ?: return@route fail(404, "REQUEST_NOT_FOUND", "Request not found")
        if (request.deviceId != req.body.str("device_id")) return@route fail(403, "WRONG_DEVICE", "The request targets another device")
        val restart = req.body.bool("restart_from_beginning") == true
        if (request.status != "ACTION_REQUIRED" && !restart) return@route fail(409, "INVALID_STATUS", "The request is not waiting for an action")
        request.initialPayload = "PHONE_BINDING_INITIAL:${request.requestId}:${request.phone}:${request.deviceId}:${state.newId()}"
        request.status = "DEVICE_CHALLENGE_ISSUED"
        request.failureReason = null
        ok("status" to request.status, "request_id" to request.requestId, "signature_payload" to request.initialPayload,
            "device_id" to request.deviceId, "phone_number" to request.phone, "action_type" to request.actionType,
            "request_source" to request.requestSource, "source_binding_id" to request.sourceBindingId,
            "source_device_id" to request.sourceDeviceId)
    }

    route("POST", "profile/my-phones/add/confirm-device") { req ->
        val account = state.accountOf(req.bearer) ?: return@route unauthorized
        val request = requestOf(account.userId, req.body.str("request_id"))
            ?: return@route fail(404, "REQUEST_NOT_FOUND", "Request not found")
        if (request.status != "DEVICE_CHALLENGE_ISSUED" || request.deviceId != req.body.str("device_id") ||
            !signedBy(request.deviceId, request.initialPayload, req.body.str("signature"))
        ) {
            return@route fail(403, "INVALID_DEVICE_SIGNATURE", "Device signature is invalid")
        }
        val call = phones.startFlashCall(request)
        ok("phone_verification_request_id" to call.requestId, "gateway_phone_number" to state.gatewayPhone, "nonce" to call.nonce,
            "verification_expires_at" to MyPhonesRoutes.iso(request.flashExpiresAtMs), "phone_number" to request.phone,
            "status" to request.status)
    }

    route("POST", "profile/my-phones/add/retry-flash-call") { req ->
        val account = state.accountOf(req.bearer) ?: return@route unauthorized
        val request = requestOf(account.userId, req.body.str("request_id"))
            ?: return@route fail(404, "REQUEST_NOT_FOUND", "Request not found")
        if (request.status != "FLASH_CALL_PENDING" || request.deviceId != req.body.str("device_id")) {
            return@route fail(409, "INVALID_STATUS", "No flash call to retry")
        }
        request.flashCall?.let { state.flashCalls.remove(it.requestId) }
        val call = phones.startFlashCall(request)
        ok("phone_verification_request_id" to call.requestId, "gateway_phone_number" to state.gatewayPhone, "nonce" to call.nonce,
            "verification_expires_at" to MyPhonesRoutes.iso(request.flashExpiresAtMs), "phone_number" to request.phone,
            "status" to request.status)
    }

    // The app's IncomingCallReceiver confirms the gateway's call (prefs context PHONE_BINDING_ADD).
    route("POST", "profile/my-phones/add/confirm-flash-call") { req ->
        val request = phones.requests[req.body.str("binding_request_id").orEmpty()]
        val call = request?.flashCall
        if (request == null || call == null || call.requestId != req.body.str("request_id") || call.nonce != req.body.str("nonce") ||
            phones.normalize(req.body.str("caller_phone")) != state.gatewayPhone || req.body.str("device_id") != request.deviceId ||
            request.status != "FLASH_CALL_PENDING" || System.currentTimeMillis() > request.flashExpiresAtMs
        ) {
            return@route fail(400, "FLASH_CALL_NOT_MATCHED", "No open flash-call request matches")
        }
        call.confirmed = true
        if (request.actionType == "TRANSFER") {
            request.approvalPayload = "PHONE_BINDING_TRANSFER_APPROVE:${request.requestId}:${state.newId()}"
            request.rejectionPayload = "PHONE_BINDING_TRANSFER_REJECT:${request.requestId}:${state.newId()}"
            request.status = "TRANSFER_REQUIRED"
        } else {
            phones.issueFinal(request)
        }
        ok("status" to request.status)
    }

    route("GET", "profile/my-phones/add/status/{requestId}") { req ->
        val account = state.accountOf(req.bearer) ?: return@route unauthorized
        val request = requestOf(account.userId, req.segments["requestId"])
            ?: return@route fail(404, "REQUEST_NOT_FOUND", "Request not found")
        if (request.status == "FLASH_CALL_PENDING" && System.currentTimeMillis() > request.flashExpiresAtMs + 60_000) {
            request.status = "EXPIRED"
        }
        val dto = phones.pendingDto(request)
        ok(*dto.entries.map { it.key to it.value }.toTypedArray(),
            "can_use_source_unavailable_flow" to dto["can_use_source_device_unavailable"])
    }

    route("POST", "profile/my-phones/add/final-challenge") { req ->
        val account = state.accountOf(req.bearer) ?: return@route unauthorized
        val request = requestOf(account.userId, req.body.str("request_id"))
            ?: return@route fail(404, "REQUEST_NOT_FOUND", "Request not found")
        if (request.status != "FINAL_DEVICE_CONFIRMATION_PENDING" || request.deviceId != req.body.str("device_id")) {
            return@route fail(409, "INVALID_STATUS", "The request is not waiting for the final confirmation")
        }
        phones.issueFinal(request)
        ok("signature_payload" to request.finalPayload)
    }

    route("POST", "profile/my-phones/add/confirm-final-device") { req ->
        val account = state.accountOf(req.bearer) ?: return@route unauthorized
        val request = requestOf(account.userId, req.body.str("request_id"))
            ?: return@route fail(404, "REQUEST_NOT_FOUND", "Request not found")
        if (request.status != "FINAL_DEVICE_CONFIRMATION_PENDING" || request.deviceId != req.body.str("device_id") ||
            !signedBy(request.deviceId, request.finalPayload, req.body.str("signature"))
        ) {
            return@route fail(403, "INVALID_DEVICE_SIGNATURE", "Final device signature is invalid")
        }
        val moved = request.sourceBindingId?.let { phones.bindings[it] }
        if (moved != null) {
            moved.deviceId = request.deviceId
        } else {
            val isFirst = phones.bindingsOf(account.userId).isEmpty()
            val binding = MyPhonesRoutes.Binding(state.newId(), account.userId, request.deviceId, request.phone, isFirst)
            phones.bindings[binding.bindingId] = binding
            if (request.phone !in account.phones) account.phones += request.phone
        }
        request.status = "COMPLETED"
        state.logPhoneEvent(account.userId, if (moved != null) "PHONE_TRANSFERRED" else "PHONE_ADDED", request.deviceId, request.phone,
            phones.primaryOf(account.userId))
        ok("phone_number" to request.phone, "status" to request.status)
    }

    route("POST", "profile/my-phones/transfer/source-challenge") { req ->
        val account = state.accountOf(req.bearer) ?: return@route unauthorized
        val request = requestOf(account.userId, req.body.str("request_id"))
            ?: return@route fail(404, "REQUEST_NOT_FOUND", "Request not found")
        if (request.actionType != "TRANSFER" || request.sourceDeviceId != req.body.str("source_device_id")) {
            return@route fail(403, "WRONG_DEVICE", "Only the previous phone decides on the transfer")
        }
        if (request.sourceApprovedAtMs != null) return@route ok("already_approved" to true)
        if (request.status != "TRANSFER_REQUIRED") return@route fail(409, "INVALID_STATUS", "The transfer is not waiting for a decision")
        request.approvalPayload = "PHONE_BINDING_TRANSFER_APPROVE:${request.requestId}:${state.newId()}"
        request.rejectionPayload = "PHONE_BINDING_TRANSFER_REJECT:${request.requestId}:${state.newId()}"
        ok("already_approved" to false, "signature_payload" to request.approvalPayload,
            "rejection_signature_payload" to request.rejectionPayload)
    }

    fun decide(req: BackendStub.Request, approve: Boolean): BackendStub.Reply {
        val account = state.accountOf(req.bearer) ?: return unauthorized
        val request = requestOf(account.userId, req.body.str("request_id"))
            ?: return fail(404, "REQUEST_NOT_FOUND", "Request not found")
        val payload = if (approve) request.approvalPayload else request.rejectionPayload
        if (request.status != "TRANSFER_REQUIRED" || request.sourceDeviceId != req.body.str("source_device_id") ||
            !signedBy(request.sourceDeviceId, payload, req.body.str("signature"))
        ) {
            return fail(403, "INVALID_DEVICE_SIGNATURE", "Source device signature is invalid")
        }
        if (approve) {
            request.sourceApprovedAtMs = System.currentTimeMillis()
            phones.issueFinal(request)
        } else {
            request.status = "CANCELLED"
            request.failureReason = "העברת המספר נדחתה מהטלפון הקודם"
        }
        return ok()
    }

    route("POST", "profile/my-phones/transfer/approve-source") { req -> decide(req, approve = true) }
    route("POST", "profile/my-phones/transfer/reject-source") { req -> decide(req, approve = false) }

    route("POST", "profile/my-phones/transfer/source-unavailable") { req ->
        val account = state.accountOf(req.bearer) ?: return@route unauthorized
        val request = requestOf(account.userId, req.body.str("request_id"))
            ?: return@route fail(404, "REQUEST_NOT_FOUND", "Request not found")
        if (request.actionType != "TRANSFER" || request.status != "TRANSFER_REQUIRED" || request.deviceId != req.body.str("target_device_id")) {
            return@route fail(409, "INVALID_STATUS", "The transfer is not waiting for a decision")
        }
        if (req.body.str("password") != account.password) return@route fail(403, "INVALID_PASSWORD", "הסיסמה שגויה")
        request.sourceUnavailable = true
        request.reauthenticatedAtMs = System.currentTimeMillis()
        phones.issueFinal(request)
        ok("signature_payload" to request.finalPayload, "request_id" to request.requestId, "action_type" to request.actionType,
            "phone_number" to request.phone, "status" to request.status, "source_device_id" to request.sourceDeviceId)
    }

    route("POST", "profile/my-phones/action-notification/ack") { req ->
        val account = state.accountOf(req.bearer) ?: return@route unauthorized
        val request = requestOf(account.userId, req.body.str("request_id"))
            ?: return@route fail(404, "REQUEST_NOT_FOUND", "Request not found")
        request.notified = true
        ok()
    }

    route("POST", "profile/my-phones/add/cancel") { req ->
        val account = state.accountOf(req.bearer) ?: return@route unauthorized
        val request = requestOf(account.userId, req.body.str("request_id"))
            ?: return@route fail(404, "REQUEST_NOT_FOUND", "Request not found")
        if (request.status in MyPhonesRoutes.TERMINAL) return@route fail(409, "INVALID_STATUS", "The request is already closed")
        request.status = "CANCELLED"
        request.failureReason = req.body.str("reason")
        request.flashCall?.let { state.flashCalls.remove(it.requestId) }
        ok()
    }

    // Signed payload: version:bindingId:userId:deviceId:phone:timestamp, with the device's key.
    fun manage(req: BackendStub.Request, version: String, action: (MyPhonesRoutes.Binding, String) -> String): BackendStub.Reply {
        val account = state.accountOf(req.bearer) ?: return unauthorized
        phones.bindingsOf(account.userId)
        val binding = phones.bindings[req.body.str("binding_id").orEmpty()]?.takeIf { it.userId == account.userId }
            ?: return fail(404, "BINDING_NOT_FOUND", "Phone binding not found")
        val deviceId = req.body.str("device_id").orEmpty()
        val payload = listOf(version, binding.bindingId, account.userId, deviceId, binding.phone, req.body.str("timestamp").orEmpty()).joinToString(":")
        if (!signedBy(deviceId, payload, req.body.str("signature"))) return fail(403, "INVALID_DEVICE_SIGNATURE", "Signature is invalid")
        return ok("message" to action(binding, account.userId))
    }

    route("POST", "profile/my-phones/remove") { req ->
        manage(req, "PHONE_BINDING_REMOVE_V2") { binding, userId ->
            phones.bindings.remove(binding.bindingId)
            state.accounts[userId]?.phones?.removeAll { phones.normalize(it) == binding.phone }
            state.logPhoneEvent(userId, "PHONE_REMOVED", binding.deviceId, binding.phone, phones.primaryOf(userId))
            "מספר הטלפון הוסר מהמכשיר"
        }
    }

    route("POST", "profile/my-phones/set-primary") { req ->
        manage(req, "PHONE_BINDING_SET_PRIMARY_V1") { binding, userId ->
            phones.bindingsOf(userId).forEach { it.isPrimary = it.bindingId == binding.bindingId }
            state.logPhoneEvent(userId, "PHONE_SET_PRIMARY", binding.deviceId, binding.phone, binding.phone)
            "מספר הטלפון הוגדר כמספר הראשי"
        }
    }

    return phones
}
