/*
 * Creates a P-256 signing key under one alias on first need and then reuses it. Unlike the
 * biometric key, this one needs no user authentication, so signData works without a prompt.
 * getPublicKey and signData throw IllegalStateException if generateKeyPairIfNeeded has not run.
 */
package com.solrodor.deepfakeapp.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * The device key pair in the Android key store. The private key never leaves the store; the
 * public key (X.509, Base64) goes to the server, which checks the SHA256withECDSA signatures.
 */
object CryptoManager {
    private const val KEY_STORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "verifro_device_key"
    private const val SIGNATURE_ALGORITHM = "SHA256withECDSA"

    private fun keyStore(): KeyStore = KeyStore.getInstance(KEY_STORE).apply { load(null) }

    /**
     * Synchronized with the alias check, so concurrent callers create the key at most once.
     */
    @Synchronized
    fun generateKeyPairIfNeeded() {
        if (keyStore().containsAlias(KEY_ALIAS)) return
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEY_STORE)
        // The purposes are bit flags combined with or, allowing both signing and verification with
        // this key.
        generator.initialize(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
            )
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build()
        )
        generator.generateKeyPair()
    }

    fun getPublicKey(): String {
        val certificate = keyStore().getCertificate(KEY_ALIAS)
            ?: throw IllegalStateException("Device key pair is missing")
        // Produces a single Base64 line with no PEM header or line breaks, unlike
        // BiometricLoginManager.publicKeyPem.
        return Base64.encodeToString(certificate.publicKey.encoded, Base64.NO_WRAP)
    }

    fun signData(data: String): String {
        val privateKey = keyStore().getKey(KEY_ALIAS, null) as? PrivateKey
            ?: throw IllegalStateException("Device key pair is missing")
        val signature = Signature.getInstance(SIGNATURE_ALGORITHM).apply {
            initSign(privateKey)
            // The string is signed as UTF-8 bytes, so the verifier must check the signature over
            // the same UTF-8 encoding.
            update(data.toByteArray(Charsets.UTF_8))
        }
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }
}
