// Part of the backend stand-in (see BackendStub.kt), standing in for the server's sign-in endpoints:
// the device proof, e-mail/password login, phone login by flash call, biometric
// enrolment and login, password change and reset, temporary-password links and the resend of the
// verification mail. Accounts, devices and tokens are BackendState's; the challenges, biometric
// keys and one-time tokens are kept here. Mail can't be sent: links go to BackendState.outbox.
// A device the account knows that signs in with another key is sent to re-enrol, and is locked
// while that re-enrolment (DeviceRoutes) is pending.
package com.solrodor.deepfakeapp.stubs

import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

private fun JsonObject.str(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString?.trim()

/** The sign-in part of the stand-in's state, and what a test does as the server's staff would. */
class LoginRoutes(private val state: BackendState) {
    class Proof(val publicKey: String, val payload: String)

    val proofs = ConcurrentHashMap<String, Proof>()
    /** user id -> the Base64 X.509 biometric public key enrolled after a login */
    val biometricKeys = ConcurrentHashMap<String, String>()
    /** challenge token -> (user id, challenge) */
    val biometricChallenges = ConcurrentHashMap<String, Pair<String, String>>()
    /** password-change token (forced change, reset link) -> user id */
    val passwordChangeTokens = ConcurrentHashMap<String, String>()
    /** temporary-login token -> user id */
    val temporaryLogins = ConcurrentHashMap<String, String>()
    /** verification-mail resend token -> user id */
    val resendTokens = ConcurrentHashMap<String, String>()

    /** Gives the account a temporary password that must be changed, and mails the link that fills it in. */
    fun sendTemporaryLogin(email: String, temporaryPassword: String): String {
        val account = state.accountByEmail(email) ?: throw IllegalArgumentException("no account $email")
        account.password = temporaryPassword
        account.mustChangePassword = true
        val token = state.newId().also { temporaryLogins[it] = account.userId }
        return "verifro://temporary-login?email=${account.email}&token=$token".also { state.mail(account.email, it) }
    }

    /** A proof is valid when its token is known, for this key, and the signature of its payload verifies. */
    fun proofValid(token: String?, signature: String?, publicKey: String): Boolean {
        val proof = token?.let { proofs[it] } ?: return false
        return proof.publicKey == publicKey && !signature.isNullOrBlank() &&
            state.verify(publicKey, proof.payload.toByteArray(), signature)
    }

    fun registeredDevice(deviceId: String, userId: String, publicKey: String): BackendState.Device? =
        state.devices[deviceId]?.takeIf { it.userId == userId && it.publicKey == publicKey }
}

private fun fail(status: Int, code: String, message: String, extra: Map<String, Any?> = emptyMap()) =
    BackendStub.Reply(status, mapOf("success" to false, "code" to code, "message" to message) + extra)

private fun ok(vararg fields: Pair<String, Any?>) = BackendStub.Reply(200, mapOf("success" to true, *fields))

fun BackendStub.loginRoutes(state: BackendState): LoginRoutes {
    val login = LoginRoutes(state)

    /** A device with a pending re-enrolment stays locked to it. */
    fun reenrollmentLock(deviceId: String): BackendStub.Reply? = state.reenrollmentRequests[deviceId]?.let { requestId ->
        fail(423, "REENROLLMENT_LOCKED", "יש להשלים את עדכון נתוני הטלפון שהתחיל.", mapOf("reenrollment_request_id" to requestId))
    }

    /** The lock, or else: a device the account knows, proving a key other than the one held, is sent to re-enrol. */
    fun reenrollmentAnswer(account: BackendState.Account, deviceId: String, publicKey: String): BackendStub.Reply? {
        val known = state.devices[deviceId]?.takeIf { it.userId == account.userId } ?: return null
        reenrollmentLock(deviceId)?.let { return it }
        if (known.publicKey == publicKey) return null
        val actionToken = state.newId().also { state.deviceActionTokens[it] = account.userId }
        return fail(409, "DEVICE_REENROLLMENT_REQUIRED", "", mapOf(
            "device_action_token" to actionToken, "device_action_token_expires_in_seconds" to 900, "user_id" to account.userId,
            "full_name" to account.fullName, "email" to account.email, "preferred_source_device_id" to known.deviceId,
            "actions" to listOf(mapOf("code" to "REENROLL_EXISTING_DEVICE", "label" to "הפעלה מחדש של הטלפון הקיים")),
        ))
    }

    route("POST", "auth/device-proof/challenge") { req ->
        val publicKey = req.body.str("public_key").orEmpty()
        if (publicKey.isBlank()) return@route fail(400, "PUBLIC_KEY_REQUIRED", "public_key is required")
        val token = state.newId()
        val payload = "device-proof:$token:${state.newId()}"
        login.proofs[token] = LoginRoutes.Proof(publicKey, payload)
        ok("challenge_token" to token, "signature_payload" to payload)
    }

    route("POST", "login") { req ->
        val account = state.accountByEmail(req.body.str("username").orEmpty())
        if (account == null || account.password != req.body.str("password")) {
            return@route fail(401, "INVALID_CREDENTIALS", "Invalid credentials")
        }
        val publicKey = req.body.str("publicKey").orEmpty()
        val proofToken = req.body.str("attestToken")
        // A proof that is sent must verify.
        if (proofToken != null && !login.proofValid(proofToken, req.body.str("attestSignature"), publicKey)) {
            return@route fail(401, "DEVICE_PROOF_INVALID", "Device proof signature is invalid")
        }
        if (!account.emailVerified) {
            val resendToken = state.newId().also { login.resendTokens[it] = account.userId }
            return@route fail(403, "EMAIL_NOT_VERIFIED", "Email not verified",
                mapOf("email" to account.email, "email_verification_resend_token" to resendToken))
        }
        val deviceId = req.body.str("deviceId").orEmpty()
        if (proofToken != null) reenrollmentAnswer(account, deviceId, publicKey)?.let { return@route it }
        // A device the account does not know (or one that did not prove its key) goes to the
        // device action flow with a one-time action token.
        if (proofToken == null || login.registeredDevice(deviceId, account.userId, publicKey) == null) {
            val actionToken = state.newId().also { state.deviceActionTokens[it] = account.userId }
            return@route fail(409, "NEW_DEVICE_ACTION_REQUIRED", "", mapOf(
                "new_device_action_required" to true,
                "device_action_token" to actionToken,
                "device_action_token_expires_in_seconds" to 900,
                "email" to account.email,
                "user_id" to account.userId,
                "full_name" to account.fullName,
                "existing_device_descriptions" to state.devices.values
                    .filter { it.userId == account.userId }.map { it.description ?: it.model ?: it.deviceId },
                "current_device_model" to req.body.str("deviceName"),
                "actions" to listOf(
                    mapOf("code" to "ADD_ADDITIONAL_DEVICE", "label" to "הוספת מכשיר נוסף"),
                    mapOf("code" to "REPLACE_EXISTING_DEVICE", "label" to "החלפת מכשיר קיים"),
                ),
            ))
        }
        if (account.mustChangePassword) {
            val changeToken = state.newId().also { login.passwordChangeTokens[it] = account.userId }
            return@route fail(403, "PASSWORD_MUST_CHANGE", "Password must change", mapOf("password_change_token" to changeToken))
        }
        ok("token" to state.issueToken(account.userId), "user_id" to account.userId, "email" to account.email,
            "full_name" to account.fullName)
    }

    route("POST", "phone-verification/start-login") { req ->
        val phone = req.body.str("phone_number").orEmpty()
        val deviceId = req.body.str("device_id").orEmpty()
        val publicKey = req.body.str("public_key").orEmpty()
        val account = state.accountByPhone(phone)
        // A device the account knows under another key gets its flash call; login-phone then sends it to re-enrol.
        if (account == null || state.devices[deviceId]?.userId != account.userId ||
            !login.proofValid(req.body.str("device_proof_token"), req.body.str("device_proof_signature"), publicKey)
        ) {
            return@route fail(403, "PHONE_LOGIN_PHONE_NOT_ASSIGNED_TO_DEVICE", "Phone number is not assigned to this device")
        }
        reenrollmentLock(deviceId)?.let { return@route it }
        val call = BackendState.FlashCall(state.newId(), phone, deviceId, state.newId(), "LOGIN")
        state.flashCalls[call.requestId] = call
        ok("request_id" to call.requestId, "nonce" to call.nonce, "phone_number" to phone,
            "gateway_phone_number" to state.gatewayPhone,
            "expires_at" to (System.currentTimeMillis() + 60_000L).toString())
    }

    // The app's IncomingCallReceiver confirms the flash call it saw from the gateway number
    // (login and registration requests alike).
    route("POST", "phone-verification/confirm-flash-call") { req ->
        val call = state.flashCalls[req.body.str("request_id").orEmpty()]
        if (call == null || call.nonce != req.body.str("nonce") || call.phone != req.body.str("phone_number") ||
            call.deviceId != req.body.str("device_id") || req.body.str("caller_phone") != state.gatewayPhone
        ) {
            return@route fail(400, "FLASH_CALL_NOT_MATCHED", "No open flash-call request matches")
        }
        call.confirmed = true
        ok()
    }

    route("POST", "login-phone") { req ->
        val publicKey = req.body.str("public_key").orEmpty()
        val call = state.flashCalls[req.body.str("request_id").orEmpty()]
        if (call == null || call.purpose != "LOGIN" || call.phone != req.body.str("phone_number") ||
            call.deviceId != req.body.str("device_id")
        ) {
            return@route fail(404, "PHONE_VERIFICATION_REQUEST_NOT_FOUND", "Phone verification request not found")
        }
        if (!login.proofValid(req.body.str("device_proof_token"), req.body.str("device_proof_signature"), publicKey)) {
            return@route fail(403, "PHONE_DEVICE_PUBLIC_KEY_MISMATCH", "Device proof signature is invalid")
        }
        if (!call.confirmed) return@route fail(409, "PHONE_VERIFICATION_REQUIRED", "Waiting for the flash call")
        state.flashCalls.remove(call.requestId)
        val account = state.accountByPhone(call.phone)
            ?: return@route fail(404, "USER_NOT_FOUND", "User not found")
        reenrollmentAnswer(account, call.deviceId, publicKey)?.let { return@route it }
        ok("token" to state.issueToken(account.userId), "user_id" to account.userId, "email" to account.email,
            "phone_number" to call.phone, "enrollment_completed" to true)
    }

    route("POST", "auth/biometric/enroll") { req ->
        val account = state.accountOf(req.bearer) ?: return@route fail(401, "UNAUTHORIZED", "Unauthorized")
        val key = req.body.str("publicKeyPem").orEmpty().lines().filterNot { it.startsWith("-----") }.joinToString("")
        if (key.isBlank()) return@route fail(400, "PUBLIC_KEY_REQUIRED", "publicKeyPem is required")
        login.biometricKeys[account.userId] = key
        ok()
    }

    route("POST", "auth/biometric/challenge") { req ->
        val account = state.accountByEmail(req.body.str("email").orEmpty())
        if (account == null || login.biometricKeys[account.userId] == null) {
            return@route fail(404, "BIOMETRIC_NOT_ENROLLED", "Biometric login is not enrolled")
        }
        val token = state.newId()
        val challenge = state.newId()
        login.biometricChallenges[token] = account.userId to challenge
        ok("challenge" to challenge, "challenge_token" to token)
    }

    route("POST", "auth/biometric/verify") { req ->
        val (userId, challenge) = login.biometricChallenges.remove(req.body.str("challenge_token").orEmpty())
            ?: return@route fail(401, "BIOMETRIC_CHALLENGE_INVALID", "Challenge is invalid or used")
        val account = state.accounts[userId]
        val key = login.biometricKeys[userId]
        if (account == null || key == null || !account.email.equals(req.body.str("email"), true) ||
            !state.verify(key, challenge.toByteArray(), req.body.str("signature").orEmpty())
        ) {
            return@route fail(401, "BIOMETRIC_SIGNATURE_INVALID", "Biometric signature is invalid")
        }
        ok("token" to state.issueToken(userId), "user_id" to userId, "email" to account.email)
    }

    route("POST", "auth/complete-password-change") { req ->
        val userId = login.passwordChangeTokens[req.body.str("passwordChangeToken").orEmpty()]
        val account = userId?.let { state.accounts[it] }
            ?: return@route fail(400, "PASSWORD_CHANGE_TOKEN_INVALID", "The link is invalid or expired")
        reenrollmentLock(req.body.str("deviceId").orEmpty())?.let { return@route it }
        val newPassword = req.body.str("newPassword").orEmpty()
        if (newPassword.length < 8) return@route fail(400, "PASSWORD_TOO_SHORT", "The password is too short")
        login.passwordChangeTokens.values.remove(userId)
        account.password = newPassword
        account.mustChangePassword = false
        ok("code" to "PASSWORD_RESET_COMPLETED", "next_step" to "LOGIN", "email" to account.email)
    }

    // The same answer whether or not the address is registered; a registered one gets the link.
    route("POST", "auth/forgot-password") { req ->
        state.accountByEmail(req.body.str("email").orEmpty())?.let { account ->
            val token = state.newId().also { login.passwordChangeTokens[it] = account.userId }
            state.mail(account.email, "verifro://reset-password?token=$token")
        }
        ok()
    }

    route("POST", "auth/redeem-temporary-password-login") { req ->
        val userId = login.temporaryLogins.remove(req.body.str("token").orEmpty())
        val account = userId?.let { state.accounts[it] }
            ?: return@route fail(400, "TEMPORARY_PASSWORD_LOGIN_TOKEN_INVALID", "The link is invalid or used")
        ok("email" to account.email, "temporary_password" to account.password)
    }

    route("POST", "email-verification/resend-login") { req ->
        val account = login.resendTokens[req.body.str("resendToken").orEmpty()]?.let { state.accounts[it] }
            ?: return@route fail(400, "RESEND_TOKEN_INVALID", "The request is invalid or expired")
        state.mail(account.email, "verifro://email-verified")
        ok()
    }

    return login
}
