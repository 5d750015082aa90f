// Part of the backend stand-in (see BackendStub.kt), standing in for the server's sign-up endpoints:
// the registration precheck (e-mail, duplicate national id), the device-transfer check
// and request for a phone that belongs to another device, the registration phone check by flash
// call (its confirmation is LoginRoutes' confirm-flash-call), register-full (which mails the new
// account its temporary-login link, as LoginRoutes.sendTemporaryLogin does), the public search of
// selectable contacts among the accounts and the bulk save of the new account's trusted contacts.
// Accounts, devices, flash calls and trusted contacts are BackendState's.
package com.solrodor.deepfakeapp.stubs

import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

private fun JsonObject.str(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString?.trim()
private fun JsonObject.flag(name: String): Boolean = get(name)?.takeIf { !it.isJsonNull }?.asBoolean ?: false

/** The sign-up part of the stand-in's state. */
class RegistrationRoutes(private val state: BackendState) {
    class TransferRequest(val phone: String, val email: String, val deviceId: String)

    /** phone -> the device-transfer request waiting for the phone's owner */
    val transfers = ConcurrentHashMap<String, TransferRequest>()

    fun nationalIdTaken(nationalId: String): Boolean = state.accounts.values.any { it.nationalId == nationalId }
}

private fun fail(status: Int, code: String, message: String) =
    BackendStub.Reply(status, mapOf("success" to false, "code" to code, "message" to message))

private fun ok(vararg fields: Pair<String, Any?>) = BackendStub.Reply(200, mapOf("success" to true, *fields))

/** "05XXXXXXXX" as the app sends trusted contacts -> "+9725XXXXXXXX" as accounts keep their phones. */
internal fun internationalPhone(phone: String): String = if (phone.startsWith("0")) "+972" + phone.drop(1) else phone

fun BackendStub.registrationRoutes(state: BackendState, login: LoginRoutes): RegistrationRoutes {
    val registration = RegistrationRoutes(state)

    route("POST", "register/precheck") { req ->
        if (state.accountByEmail(req.body.str("email").orEmpty()) != null) {
            return@route fail(409, "EMAIL_ALREADY_REGISTERED", "כתובת הדוא\"ל כבר רשומה במערכת.")
        }
        if (!req.body.flag("allow_duplicate_national_id") && registration.nationalIdTaken(req.body.str("national_id").orEmpty())) {
            return@route fail(409, "NATIONAL_ID_ALREADY_REGISTERED", "תעודת הזהות שהזנת כבר רשומה במערכת. האם להמשיך בהרשמה?")
        }
        ok()
    }

    route("POST", "registration/device-transfer/check") { req ->
        val phone = req.body.str("phone_number").orEmpty()
        val deviceId = req.body.str("device_id").orEmpty()
        val owner = state.accountByPhone(phone)
        when {
            registration.transfers.containsKey(phone) ->
                ok("transfer_required" to true, "code" to "DEVICE_TRANSFER_PENDING",
                    "message" to "בקשה להעברת המספר למכשיר זה כבר ממתינה לאישור.")
            owner != null && state.devices.values.any { it.userId == owner.userId && it.deviceId != deviceId } ->
                ok("transfer_required" to true, "code" to "DEVICE_TRANSFER_AVAILABLE",
                    "message" to "מספר הטלפון משויך למכשיר אחר. ניתן לבקש להעביר אותו למכשיר זה.")
            else -> ok("transfer_required" to false)
        }
    }

    route("POST", "registration/device-transfer/request") { req ->
        val phone = req.body.str("phone_number").orEmpty()
        val owner = state.accountByPhone(phone)
            ?: return@route fail(404, "PHONE_NOT_REGISTERED", "מספר הטלפון אינו משויך לאף מכשיר.")
        if (registration.transfers.containsKey(phone)) {
            return@route fail(409, "DEVICE_TRANSFER_PENDING", "בקשה להעברת המספר למכשיר זה כבר ממתינה לאישור.")
        }
        registration.transfers[phone] = RegistrationRoutes.TransferRequest(phone, req.body.str("email").orEmpty(), req.body.str("device_id").orEmpty())
        state.mail(owner.email, "verifro://device-transfer?phone=$phone")
        ok("code" to "DEVICE_TRANSFER_REQUESTED", "message" to "הבקשה נשלחה לאישור בעל המספר במכשיר הקודם.")
    }

    route("POST", "phone-verification/start-registration") { req ->
        val phone = req.body.str("phone_number").orEmpty()
        val deviceId = req.body.str("device_id").orEmpty()
        if (!Regex("^\\+9725\\d{8}$").matches(phone)) return@route fail(400, "INVALID_PHONE", "מספר הטלפון אינו תקין.")
        if (deviceId.isBlank() || req.body.str("public_key").isNullOrBlank()) {
            return@route fail(400, "DEVICE_REQUIRED", "device_id and public_key are required")
        }
        // The gateway's call itself is the test's to deliver (PhoneStandIns.flashCall).
        val call = BackendState.FlashCall(state.newId(), phone, deviceId, state.newId(), "REGISTRATION")
        state.flashCalls[call.requestId] = call
        ok("request_id" to call.requestId, "nonce" to call.nonce, "phone_number" to phone,
            "gateway_phone_number" to state.gatewayPhone,
            "expires_at" to (System.currentTimeMillis() + 60_000L).toString())
    }

    route("POST", "register-full") { req ->
        val phone = req.body.str("phone_number").orEmpty()
        val deviceId = req.body.str("device_id").orEmpty()
        val publicKey = req.body.str("public_key").orEmpty()
        val email = req.body.str("email").orEmpty().lowercase()
        val nationalId = req.body.str("national_id").orEmpty()
        val call = state.flashCalls[req.body.str("phone_verification_request_id").orEmpty()]
        if (call == null || call.purpose != "REGISTRATION" || call.phone != phone || call.deviceId != deviceId) {
            return@route fail(409, "PHONE_VERIFICATION_NOT_FOUND", "אימות הטלפון לא נמצא.")
        }
        if (!call.confirmed) return@route fail(409, "PHONE_VERIFICATION_REQUIRED", "מספר הטלפון טרם אומת.")
        // This device is already enrolled under another key: the phone must be replaced after login.
        val known = state.devices[deviceId]
        if (known != null && known.publicKey != publicKey) {
            return@route fail(409, "RE_ENROLLMENT_REQUIRED", "The device key does not match the registered key")
        }
        if (state.accountByEmail(email) != null) return@route fail(409, "EMAIL_ALREADY_REGISTERED", "כתובת הדוא\"ל כבר רשומה במערכת.")
        if (state.accountByPhone(phone) != null) return@route fail(409, "PHONE_ALREADY_REGISTERED", "מספר הטלפון כבר רשום במערכת.")
        if (!req.body.flag("allow_duplicate_national_id") && registration.nationalIdTaken(nationalId)) {
            return@route fail(409, "NATIONAL_ID_ALREADY_REGISTERED", "תעודת הזהות שהזנת כבר רשומה במערכת.")
        }
        state.flashCalls.remove(call.requestId)
        val account = BackendState.Account(state.newId(), email, state.newId(), req.body.str("full_name").orEmpty(),
            nationalId, mutableListOf(phone))
        state.accounts[account.userId] = account
        val device = BackendState.Device(deviceId, account.userId, publicKey, req.body.str("device_description"),
            req.body.str("device_model"), trusted = true, trustedDeviceToken = state.newId())
        state.devices[deviceId] = device
        state.logPhoneEvent(account.userId, "DEVICE_ADDED", deviceId, phone)
        // The first password arrives by mail: a temporary one, filled in by the link and changed at the first sign-in.
        login.sendTemporaryLogin(email, state.newId())
        ok("user_id" to account.userId, "identity_id" to account.userId, "user_device_identity_id" to state.newId(),
            "device_key_alias" to "verifro_device_key", "trusted_device_token" to device.trustedDeviceToken)
    }

    route("GET", "selectable-contacts-public") { req ->
        BackendStub.Reply(200, mapOf("contacts" to state.selectableContacts(req.query["query"].orEmpty(), "public")))
    }

    route("POST", "trusted-contacts/bulk") { req ->
        val token = req.headers["x-trusted-device-token"]
        val device = state.devices.values.firstOrNull { token != null && it.trustedDeviceToken == token }
        if (device == null || device.deviceId != req.body.str("device_id")) {
            return@route fail(401, "TRUSTED_DEVICE_REQUIRED", "Trusted device token is invalid")
        }
        val saved = state.trustedContacts.getOrPut(device.userId) { mutableListOf() }
        var inserted = 0
        var duplicates = 0
        req.body.getAsJsonArray("contacts")?.map { it.asJsonObject }?.forEach { item ->
            val phone = item.str("phone_number").orEmpty()
            if (saved.any { it.phone == phone }) duplicates++ else {
                saved += BackendState.TrustedContact(state.newId(), item.str("contact_name").orEmpty(), phone)
                inserted++
            }
        }
        BackendStub.Reply(200, mapOf(
            "status" to "ok", "inserted_count" to inserted, "duplicates_count" to duplicates,
            "contacts" to saved.map { contact ->
                val registered = state.accountByPhone(internationalPhone(contact.phone)) != null
                mapOf("id" to contact.id, "contact_name" to contact.name, "phone_number" to contact.phone,
                    "verifies_me" to false, "is_registered_verifro" to registered, "is_registered_user" to registered)
            }
        ))
    }

    return registration
}
