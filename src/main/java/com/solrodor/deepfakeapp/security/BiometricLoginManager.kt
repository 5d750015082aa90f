package com.solrodor.deepfakeapp.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Biometric login: a key pair in the Android key store that signs only after a strong biometric
 * check, and the local record of which account enrolled it on this device.
 */
object BiometricLoginManager {
    private const val KEY_STORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "verifro_biometric_login_key"
    private const val SIGNATURE_ALGORITHM = "SHA256withECDSA"
    private const val PREFS_NAME = "verifro_biometric_login"
    private const val KEY_ENROLLED_EMAIL = "enrolled_email"
    /**
     * The stored key is this prefix plus the normalized e-mail, giving one flag per account.
     */
    private const val KEY_NOTICE_SHOWN_PREFIX = "activation_notice_shown_"

    /**
     * A key store instance must be loaded before it can be queried. A fresh instance is built on
     * each call.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(KEY_STORE).apply { load(null) }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Returns the raw BiometricManager status code rather than a Boolean. Callers can then tell,
     * for example, that no biometric is enrolled apart from that there is no hardware.
     */
    fun biometricStrongAuthResult(activity: FragmentActivity): Int =
        BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)

    fun isBiometricAvailable(activity: FragmentActivity): Boolean =
        biometricStrongAuthResult(activity) == BiometricManager.BIOMETRIC_SUCCESS

    fun hasKey(): Boolean = keyStore().containsAlias(KEY_ALIAS)

    /**
     * Synchronized together with the hasKey check, so concurrent callers generate the key at most
     * once. An existing key is reused as is.
     */
    @Synchronized
    fun ensureKeyPair() {
        if (hasKey()) return
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEY_STORE)
        // User authentication is required and no validity duration is set. Each signature
        // therefore needs its own biometric pass, which is why authenticateAndSign wraps the
        // Signature in a CryptoObject.
        generator.initialize(
            KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
                .build()
        )
        generator.generateKeyPair()
    }

    fun publicKeyPem(): String {
        val publicKey = keyStore().getCertificate(KEY_ALIAS)?.publicKey
            ?: throw IllegalStateException("Biometric key pair is missing")
        // Splits the Base64 of the encoded public key into 64-character lines. A 124-character
        // body becomes one line of 64 and one of 60.
        val body = Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP).chunked(64).joinToString("\n")
        return "-----BEGIN PUBLIC KEY-----\n$body\n-----END PUBLIC KEY-----"
    }

    fun isEnrollmentActive(context: Context, email: String): Boolean {
        val enrolledEmail = prefs(context).getString(KEY_ENROLLED_EMAIL, null)
        // A blank or missing stored value never matches. Only the argument is normalized here,
        // because markEnrollmentActive normalized the stored value when it wrote it.
        return !enrolledEmail.isNullOrBlank() && enrolledEmail == email.trim().lowercase()
    }

    fun markEnrollmentActive(context: Context, email: String) {
        prefs(context).edit().putString(KEY_ENROLLED_EMAIL, email.trim().lowercase()).apply()
    }

    fun clearEnrollmentActive(context: Context) {
        prefs(context).edit().remove(KEY_ENROLLED_EMAIL).apply()
    }

    /**
     * Returns false for any e-mail whose flag was never written.
     */
    fun isActivationNoticeShown(context: Context, email: String): Boolean =
        prefs(context).getBoolean(KEY_NOTICE_SHOWN_PREFIX + email.trim().lowercase(), false)

    fun markActivationNoticeShown(context: Context, email: String) {
        prefs(context).edit().putBoolean(KEY_NOTICE_SHOWN_PREFIX + email.trim().lowercase(), true).apply()
    }

    /**
     * Shows the biometric prompt and, once the user passes it, signs [data] with the biometric key.
     * Returns the Base64 signature; a cancelled or failed prompt throws.
     */
    suspend fun authenticateAndSign(activity: FragmentActivity, data: ByteArray): String =
        withContext(Dispatchers.Main) {
            // Runs on the main thread because BiometricPrompt must be created and shown there. The
            // Signature is initialized before the prompt so the prompt can unlock exactly this
            // operation.
            val privateKey = keyStore().getKey(KEY_ALIAS, null) as? PrivateKey
                ?: throw IllegalStateException("Biometric key pair is missing")
            val signature = Signature.getInstance(SIGNATURE_ALGORITHM).apply { initSign(privateKey) }
            // Suspends until one of the two overridden callbacks resumes the continuation.
            // onAuthenticationFailed is not overridden, so an unrecognized attempt leaves the
            // prompt open.
            suspendCancellableCoroutine { continuation ->
                val prompt = BiometricPrompt(
                    activity,
                    ContextCompat.getMainExecutor(activity),
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            val resultCatching = runCatching {
                                // Uses the Signature returned with the result, falling back to the
                                // locally created one if the result carries no crypto object.
                                val signer = result.cryptoObject?.signature ?: signature
                                signer.update(data)
                                Base64.encodeToString(signer.sign(), Base64.NO_WRAP)
                            }
                            // An exception from update or sign, such as one from an invalidated
                            // key, is passed to the awaiting caller rather than thrown on the
                            // callback thread.
                            resultCatching.onSuccess { continuation.resume(it) }
                                .onFailure { continuation.resumeWithException(it) }
                        }

                        // Covers the negative button and system cancellation as well as hard
                        // errors. The error text becomes the exception message.
                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                            continuation.resumeWithException(IllegalStateException(errString.toString()))
                        }
                    }
                )
                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle("כניסה ביומטרית")
                    .setSubtitle("אימות באמצעות טביעת אצבע או זיהוי פנים")
                    .setNegativeButtonText("ביטול")
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .build()
                // Passing the CryptoObject ties the biometric success to this Signature, which is
                // what makes the auth-bound key usable for sign.
                prompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(signature))
                // Cancelling the coroutine dismisses the prompt.
                continuation.invokeOnCancellation { prompt.cancelAuthentication() }
            }
        }
}
