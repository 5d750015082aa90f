// Part of the backend stand-in (see BackendStub.kt), standing in for the server's WhatsApp
// account-link endpoints: WhatsApp accounts per verified number of the signed-in user,
// enrolment and device-add requests that wait until the server's observer sees the verification
// message, completion with the number key's signature, and device removal confirmed by e-mail.
// WhatsApp itself can't be had: a test "sends" the message with observeMessage(), as WhatsApp's
// stand-in. Mail can't be sent: the confirmation links go to BackendState.outbox.
package com.solrodor.deepfakeapp.stubs

import com.google.gson.JsonObject
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

private fun JsonObject.str(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString?.trim()

private fun error(status: Int, code: String) = BackendStub.Reply(status, mapOf("error" to code))

/** The WhatsApp part of the stand-in's state, and what a test does as WhatsApp or as the user's mailbox. */
class WhatsAppRoutes(private val state: BackendState) {
    class Device(val bindingId: String, val deviceId: String, val nickname: String, val model: String?,
                 val publicKeyPem: String, var verificationStatus: String = "PENDING_EMAIL", var removalPending: Boolean = false)

    class Account(val accountId: String, val userId: String, val phone: String, val devices: MutableList<Device> = mutableListOf())

    /** An enrolment (accountId == null) or a device add, waiting for the message, then for completion. */
    class Pending(val requestId: String, val userId: String, val deviceId: String, val accountId: String?, val phone: String,
                  val publicKeyPem: String, val nonce: String, val signaturePayload: String, var expiresAt: Instant,
                  var status: String = "PENDING_OBSERVATION", var observedAt: Instant? = null, var observedPhone: String? = null,
                  var failureReason: String? = null, var completedAt: Instant? = null)

    val accounts = ConcurrentHashMap<String, Account>()
    val requests = ConcurrentHashMap<String, Pending>()
    /** mail-link token -> the action it confirms */
    val mailActions = ConcurrentHashMap<String, () -> Unit>()

    fun digits(phone: String) = phone.filter { it.isDigit() }.let { if (it.startsWith("0")) "972" + it.drop(1) else it }

    /** WhatsApp's stand-in: the message [text] sent from [fromPhone] reaches the server's observer. */
    fun observeMessage(fromPhone: String, text: String) {
        val request = requests.values.firstOrNull { it.requestId in text && it.status == "PENDING_OBSERVATION" } ?: return
        request.observedAt = Instant.now()
        request.observedPhone = fromPhone
        if (digits(fromPhone) == digits(request.phone)) {
            request.status = "OBSERVED"
        } else {
            request.status = "CANCELLED"
            request.failureReason = "WHATSAPP_OBSERVED_PHONE_MISMATCH"
        }
    }

    /** Ends the request's validity now, as the time running out would. */
    fun expire(requestId: String) { requests[requestId]?.expiresAt = Instant.now().minusSeconds(1) }

    /** The user clicks the link of a confirmation mail. */
    fun openMailLink(link: String) { mailActions.remove(link.substringAfter("token="))?.invoke() }

    fun checkExpiry(request: Pending) {
        if (request.status in setOf("PENDING_OBSERVATION", "OBSERVED") && Instant.now().isAfter(request.expiresAt)) {
            request.status = "EXPIRED"
        }
    }

    fun mailConfirmation(userId: String, kind: String, action: () -> Unit) {
        val token = state.newId().also { mailActions[it] = action }
        state.accounts[userId]?.let { state.mail(it.email, "verifro://whatsapp/$kind?token=$token") }
    }

    /** Completes an observed request whose payload the number's key signed: the device waits for the e-mail confirmation. */
    fun complete(request: Pending, nonce: String?, signature: String?, deviceModel: String?): BackendStub.Reply {
        checkExpiry(request)
        if (request.status == "EXPIRED") return error(410, "WHATSAPP_DEVICE_CHANGE_EXPIRED")
        if (request.status != "OBSERVED") return error(409, "WHATSAPP_NOT_OBSERVED")
        val key = request.publicKeyPem.lines().filterNot { it.startsWith("-----") }.joinToString("")
        if (nonce != request.nonce || signature.isNullOrBlank() ||
            !state.verify(key, request.signaturePayload.toByteArray(), signature)
        ) return error(403, "WHATSAPP_SIGNATURE_INVALID")
        val account = request.accountId?.let { accounts[it] }
            ?: Account(state.newId(), request.userId, request.phone).also { accounts[it.accountId] = it }
        val device = Device(state.newId(), request.deviceId, state.devices[request.deviceId]?.description ?: "מכשיר וריפרו",
            deviceModel ?: state.devices[request.deviceId]?.model, request.publicKeyPem)
        account.devices += device
        request.status = "EMAIL_CONFIRMATION_PENDING"
        request.completedAt = Instant.now()
        mailConfirmation(request.userId, "confirm") {
            device.verificationStatus = "VERIFIED"
            request.status = "COMPLETED"
        }
        return BackendStub.Reply(200, mapOf("ok" to true, "requestId" to request.requestId, "accountId" to account.accountId,
            "bindingId" to device.bindingId, "status" to request.status, "expiresAt" to request.expiresAt.toString()))
    }
}

fun BackendStub.whatsAppRoutes(state: BackendState): WhatsAppRoutes {
    val whatsApp = WhatsAppRoutes(state)

    fun user(req: BackendStub.Request) = state.accountOf(req.bearer)

    fun start(req: BackendStub.Request, userId: String, accountId: String?, phone: String): BackendStub.Reply {
        val requestId = state.newId()
        val nonce = state.newId()
        val pending = WhatsAppRoutes.Pending(requestId, userId, req.headers["x-device-id"].orEmpty(), accountId, phone,
            req.body.str("publicKey").orEmpty(), nonce, "whatsapp:$requestId:$nonce:$phone", Instant.now().plusSeconds(600))
        if (pending.publicKeyPem.isBlank()) return error(400, "PUBLIC_KEY_REQUIRED")
        whatsApp.requests[requestId] = pending
        return BackendStub.Reply(200, mapOf("requestId" to requestId, "accountId" to accountId, "phone" to phone,
            "nonce" to nonce, "signaturePayload" to pending.signaturePayload, "expiresAt" to pending.expiresAt.toString(),
            "status" to pending.status, "observerReady" to true))
    }

    fun owned(req: BackendStub.Request): WhatsAppRoutes.Pending? {
        val userId = user(req)?.userId ?: return null
        return whatsApp.requests[req.segments["requestId"]]?.takeIf { it.userId == userId }
    }

    route("GET", "whatsapp/accounts") { req ->
        val userId = user(req)?.userId ?: return@route error(401, "UNAUTHORIZED")
        val deviceId = req.headers["x-device-id"]
        val list = whatsApp.accounts.values.filter { it.userId == userId }.map { account ->
            val add = whatsApp.requests.values.firstOrNull { it.accountId == account.accountId && it.status == "EMAIL_CONFIRMATION_PENDING" }
            mapOf("accountId" to account.accountId, "phone" to account.phone,
                "devices" to account.devices.map { d ->
                    mapOf("bindingId" to d.bindingId, "deviceId" to d.deviceId, "nickname" to d.nickname, "model" to d.model,
                        "verificationStatus" to d.verificationStatus, "lastVerifiedScanAt" to null,
                        "hasHistoricalVerification" to (d.verificationStatus == "VERIFIED"),
                        "isCurrentDevice" to (d.deviceId == deviceId), "removalPending" to d.removalPending)
                },
                "accountRemovalPending" to false, "deviceAddPending" to (add != null),
                "deviceAddRequestId" to add?.requestId, "deviceAddBindingId" to null)
        }
        BackendStub.Reply(200, mapOf("accounts" to list))
    }

    route("POST", "whatsapp/accounts/enrollment/start") { req ->
        val account = user(req) ?: return@route error(401, "UNAUTHORIZED")
        val phone = req.body.str("phone").orEmpty()
        if (account.phones.none { whatsApp.digits(it) == whatsApp.digits(phone) }) return@route error(403, "WHATSAPP_PHONE_NOT_VERIFIED")
        if (whatsApp.accounts.values.any { whatsApp.digits(it.phone) == whatsApp.digits(phone) }) {
            return@route error(409, "WHATSAPP_ACCOUNT_ALREADY_LINKED")
        }
        start(req, account.userId, null, phone)
    }

    route("GET", "whatsapp/accounts/enrollment/status/{requestId}") { req ->
        val request = owned(req) ?: return@route error(404, "WHATSAPP_ENROLLMENT_NOT_FOUND")
        whatsApp.checkExpiry(request)
        BackendStub.Reply(200, mapOf("status" to request.status, "failureReason" to request.failureReason,
            "observedAt" to request.observedAt?.toString()))
    }

    route("POST", "whatsapp/accounts/enrollment/{requestId}/cancel") { req ->
        val request = owned(req) ?: return@route error(404, "WHATSAPP_ENROLLMENT_NOT_FOUND")
        if (request.status in setOf("PENDING_OBSERVATION", "OBSERVED")) request.status = "CANCELLED"
        BackendStub.Reply(200, mapOf("ok" to true))
    }

    route("POST", "whatsapp/accounts/enrollment/complete") { req ->
        val userId = user(req)?.userId ?: return@route error(401, "UNAUTHORIZED")
        val request = whatsApp.requests[req.body.str("requestId")]?.takeIf { it.userId == userId && it.accountId == null }
            ?: return@route error(404, "WHATSAPP_ENROLLMENT_NOT_FOUND")
        whatsApp.complete(request, req.body.str("nonce"), req.body.str("signature"), null)
    }

    route("POST", "whatsapp/accounts/{accountId}/devices/add/start") { req ->
        val userId = user(req)?.userId ?: return@route error(401, "UNAUTHORIZED")
        val account = whatsApp.accounts[req.segments["accountId"]]?.takeIf { it.userId == userId }
            ?: return@route error(404, "WHATSAPP_ACCOUNT_NOT_FOUND")
        start(req, userId, account.accountId, account.phone)
    }

    route("GET", "whatsapp/devices/add/status/{requestId}") { req ->
        val request = owned(req)?.takeIf { it.accountId != null } ?: return@route error(404, "WHATSAPP_DEVICE_ADD_REQUEST_NOT_FOUND")
        whatsApp.checkExpiry(request)
        BackendStub.Reply(200, mapOf("requestId" to request.requestId, "accountId" to request.accountId, "phone" to request.phone,
            "status" to request.status, "observedPhone" to request.observedPhone, "observedAt" to request.observedAt?.toString(),
            "expiresAt" to request.expiresAt.toString(), "completedAt" to request.completedAt?.toString(),
            "canComplete" to (request.status == "OBSERVED"), "failureReason" to request.failureReason))
    }

    route("POST", "whatsapp/devices/add/complete") { req ->
        val userId = user(req)?.userId ?: return@route error(401, "UNAUTHORIZED")
        val request = whatsApp.requests[req.body.str("requestId")]?.takeIf { it.userId == userId && it.accountId != null }
            ?: return@route error(404, "WHATSAPP_DEVICE_ADD_REQUEST_NOT_FOUND")
        whatsApp.complete(request, req.body.str("nonce"), req.body.str("signature"), null)
    }

    route("POST", "whatsapp/devices/add/{requestId}/cancel") { req ->
        val request = owned(req) ?: return@route error(404, "WHATSAPP_DEVICE_ADD_REQUEST_NOT_FOUND")
        if (request.status in setOf("PENDING_OBSERVATION", "OBSERVED")) request.status = "CANCELLED"
        BackendStub.Reply(200, mapOf("ok" to true))
    }

    route("POST", "whatsapp/devices/remove") { req ->
        val userId = user(req)?.userId ?: return@route error(401, "UNAUTHORIZED")
        val account = whatsApp.accounts[req.body.str("accountId")]?.takeIf { it.userId == userId }
            ?: return@route error(404, "WHATSAPP_ACCOUNT_NOT_FOUND")
        val device = account.devices.firstOrNull { it.bindingId == req.body.str("bindingId") }
            ?: return@route error(404, "WHATSAPP_DEVICE_NOT_FOUND")
        device.removalPending = true
        whatsApp.mailConfirmation(userId, "remove") { account.devices.remove(device) }
        BackendStub.Reply(200, mapOf("ok" to true, "requestId" to state.newId(), "accountId" to account.accountId,
            "bindingId" to device.bindingId, "status" to "EMAIL_CONFIRMATION_PENDING"))
    }

    return whatsApp
}
