// Part of the backend stand-in (see BackendStub.kt): the accounts, phones and devices it keeps in memory,
// shared by the route files of every feature.
package com.solrodor.deepfakeapp.stubs

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class BackendState {
    class Device(val deviceId: String, var userId: String, var publicKey: String?, var description: String? = null,
                 var model: String? = null, var trusted: Boolean = false, var trustedDeviceToken: String? = null)

    class Account(val userId: String, var email: String, var password: String, var fullName: String = "",
                  var nationalId: String = "", val phones: MutableList<String> = mutableListOf(),
                  var emailVerified: Boolean = true, var mustChangePassword: Boolean = false)

    val accounts = ConcurrentHashMap<String, Account>()
    val devices = ConcurrentHashMap<String, Device>()
    /** bearer token -> user id */
    val tokens = ConcurrentHashMap<String, String>()

    fun newId(): String = UUID.randomUUID().toString()
    fun issueToken(userId: String): String = newId().also { tokens[it] = userId }
    fun accountOf(token: String?): Account? = token?.let { tokens[it] }?.let { accounts[it] }
    fun accountByEmail(email: String): Account? = accounts.values.firstOrNull { it.email.equals(email.trim(), true) }
    fun accountByPhone(phone: String): Account? = accounts.values.firstOrNull { phone in it.phones }

    // Flash-call requests: the backend "places" a short call from its gateway number; the
    // app's IncomingCallReceiver confirms it (phone-verification/confirm-flash-call).
    class FlashCall(val requestId: String, val phone: String, val deviceId: String, val nonce: String,
                    val purpose: String, var confirmed: Boolean = false)
    val gatewayPhone = "+972500000099"
    val flashCalls = ConcurrentHashMap<String, FlashCall>()
    /** Device action token handed out by login -> user id, redeemed by the device flows. */
    val deviceActionTokens = ConcurrentHashMap<String, String>()
    /** The mail the server sends (it can't here): recipient address -> the links, newest last. */
    val outbox = ConcurrentHashMap<String, MutableList<String>>()
    fun mail(email: String, link: String) { outbox.getOrPut(email.lowercase()) { mutableListOf() } += link }

    // The trusted contacts ("contacts for verification") of each user id; the sign-up
    // step saves the first ones (trusted-contacts/bulk).
    class TrustedContact(val id: String, val name: String, val phone: String)
    val trustedContacts = ConcurrentHashMap<String, MutableList<TrustedContact>>()

    /** One entry of the phone log: what happened to a device or number of the account, when, and the device's name then. */
    class PhoneEvent(val id: String, val userId: String, val type: String, val atMs: Long, val deviceId: String,
                     val deviceName: String?, val deviceModel: String?, val phone: String?, val primaryPhone: String?)
    val phoneEvents = CopyOnWriteArrayList<PhoneEvent>()

    /** Records [type] (DEVICE_ADDED, DEVICE_REPLACED, DEVICE_REENROLLED, PHONE_ADDED, PHONE_TRANSFERRED, PHONE_SET_PRIMARY, PHONE_REMOVED) now. */
    fun logPhoneEvent(userId: String, type: String, deviceId: String, phone: String?,
                      primaryPhone: String? = accounts[userId]?.phones?.firstOrNull()) {
        val device = devices[deviceId]
        phoneEvents += PhoneEvent(newId(), userId, type, System.currentTimeMillis(), deviceId,
            device?.description ?: device?.model, device?.model, phone, primaryPhone)
    }

    /** Device id -> the id of its re-enrolment request while that is pending (DeviceRoutes opens and closes it). */
    val reenrollmentRequests = ConcurrentHashMap<String, String>()

    /** Verifies a Base64 signature of [data] with a device's Base64 X.509 public key (EC or RSA). */
    fun verify(publicKey: String, data: ByteArray, signature: String): Boolean = try {
        val key = decodeKey(publicKey)
        Signature.getInstance(if (key.algorithm == "EC") "SHA256withECDSA" else "SHA256withRSA").run {
            initVerify(key); update(data); verify(Base64.getDecoder().decode(signature.trim()))
        }
    } catch (e: Exception) { false }

    private fun decodeKey(publicKey: String): PublicKey {
        val spec = X509EncodedKeySpec(Base64.getDecoder().decode(publicKey.trim()))
        return try { KeyFactory.getInstance("EC").generatePublic(spec) } catch (e: Exception) { KeyFactory.getInstance("RSA").generatePublic(spec) }
    }
}
