/*
 * Keeps one P-256 signing key pair per normalized WhatsApp number in the Android key store, under
 * an alias built from that number's digits. getPublicKeyPem creates the pair on first use and
 * returns its public key as PEM. signPayload signs with the same alias and throws if the pair does
 * not exist yet. So getPublicKeyPem must run at least once for a number before its payloads can be
 * signed.
 */
package com.solrodor.deepfakeapp

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * One key pair per linked WhatsApp number in the Android key store: its public key (PEM) goes to
 * the server with the enrolment or device add, and it signs the payload the server returns.
 */
class WhatsAppAccountCrypto {
    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Different spellings of one number, such as "050-1234567" and "+972501234567", share one
     * alias. Invalid numbers throw here too.
     */
    private fun alias(phone: String) = "verifro_whatsapp_" + normalizeWhatsAppPhone(phone).removePrefix("+")

    /**
     * E.164 form of an Israeli or international number ("050-1234567" -> "+972501234567");
     * anything else throws IllegalArgumentException.
     */
    fun normalizeWhatsAppPhone(phone: String): String {
        // All non-digits are dropped. The leading plus is therefore checked on the trimmed raw
        // string, not on digits.
        val digits = phone.trim().filter { it.isDigit() }
        val international = when {
            phone.trim().startsWith("+") -> digits
            digits.startsWith("00") -> digits.drop(2)
            // For example, "050-1234567" gives digits "0501234567", which becomes "972501234567"
            // (12 digits) and returns as "+972501234567".
            digits.startsWith("0") -> "972" + digits.drop(1)
            else -> digits
        }
        // Rejects fewer than 10 or more than 15 digits, and a remaining leading zero such as from
        // "+0...".
        require(international.length in 10..15 && !international.startsWith("0")) { "Invalid WhatsApp phone number" }
        return "+$international"
    }

    /**
     * Locks this instance, so one instance never generates twice for one alias. Separate instances
     * do not share the lock.
     */
    @Synchronized
    fun getPublicKeyPem(phone: String): String {
        val alias = alias(phone)
        if (!keyStore().containsAlias(alias)) {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
                initialize(
                    KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build()
                )
            }.generateKeyPair()
        }
        // The encoded key is X.509 SubjectPublicKeyInfo. Its Base64 is split into 64-character
        // lines as PEM expects.
        val body = Base64.encodeToString(keyStore().getCertificate(alias).publicKey.encoded, Base64.NO_WRAP)
            .chunked(64).joinToString("\n")
        return "-----BEGIN PUBLIC KEY-----\n$body\n-----END PUBLIC KEY-----"
    }

    fun signPayload(phone: String, payload: String): String {
        val privateKey = keyStore().getKey(alias(phone), null) as? PrivateKey
            ?: throw IllegalStateException("WhatsApp key pair is missing")
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(privateKey)
            update(payload.toByteArray(Charsets.UTF_8))
        }
        // The ECDSA signature is DER-encoded and returned as unwrapped Base64.
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }
}
