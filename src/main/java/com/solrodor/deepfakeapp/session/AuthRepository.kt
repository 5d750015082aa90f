/*
 * Opens one EncryptedSharedPreferences file, keyed by an AES-256-GCM master key and bound to the
 * application context. Methods that take a Context open the file themselves through init. Methods
 * without a Context touch storage only after some earlier init; before that they store nothing and
 * read null. The login token is read from memory first, then from the file.
 */
package com.solrodor.deepfakeapp.session

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider

/**
 * The login session and this device's trusted identity, kept in encrypted preferences.
 * A token saved without persist lives only in memory until the process ends.
 */
object AuthRepository {
    private const val PREFS_NAME = "verifro_secure_auth"
    private const val KEY_TOKEN = "auth_token"
    private const val KEY_TRUSTED_IDENTITY_ID = "trusted_device_identity_id"
    private const val KEY_TRUSTED_DEVICE_TOKEN = "trusted_device_token"
    private const val KEY_TRUSTED_DEVICE_ID = "trusted_device_id"
    private const val KEY_TRUSTED_PHONE = "trusted_phone_number"
    private const val KEY_DEVICE_KEY_ALIAS = "device_key_alias"
    private const val KEY_CURRENT_DEVICE_TRUSTED = "current_device_trusted"
    private const val KEY_BIOMETRIC_ENABLED = "biometric_enabled"
    private const val KEY_PENDING_REGISTRATION_EMAIL = "pending_registration_email"
    private const val KEY_PENDING_REGISTRATION_PASSWORD = "pending_registration_temporary_password"

    /**
     * These fields are volatile so the unlocked fast path in init sees values published by another
     * thread.
     */
    @Volatile private var appContext: Context? = null
    @Volatile private var prefs: SharedPreferences? = null
    @Volatile private var memoryToken: String? = null

    fun init(context: Context) {
        val app = context.applicationContext ?: context
        // Fast path without the lock. The check is repeated inside the lock so two threads racing
        // here do not both build the encrypted file.
        if (prefs != null && appContext === app) return
        synchronized(this) {
            if (prefs != null && appContext === app) return
            val masterKey = MasterKey.Builder(app)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            prefs = EncryptedSharedPreferences.create(
                app,
                PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
            // The in-memory token is dropped on first init and whenever a different context is
            // bound. A non-persisted token set before then is lost.
            memoryToken = null
            appContext = app
        }
    }

    /**
     * init has just run and set prefs, so the non-null assertion holds.
     */
    private fun prefs(context: Context): SharedPreferences {
        init(context)
        return prefs!!
    }

    fun saveToken(token: String, persist: Boolean = true) {
        memoryToken = token
        // Before init, prefs is null: the token is kept only in memory and nothing is written.
        // With persist false, any earlier stored token is removed, so after a restart getToken
        // returns null.
        prefs?.edit()?.apply {
            if (persist) putString(KEY_TOKEN, token) else remove(KEY_TOKEN)
        }?.apply()
    }

    /**
     * Example: saveToken("t", persist = false) makes this return "t" until the process ends. In a
     * new process it returns null.
     */
    fun getToken(): String? = memoryToken ?: prefs?.getString(KEY_TOKEN, null)

    /** The account user id of the session, as SessionManager stored it at login. */
    fun getUserId(): String? = appContext?.let { SessionManager.getUserId(it) }

    /** Drops the login session; the trusted device identity stays. */
    fun logout(context: Context) {
        // The biometric flag and the pending registration credentials are also left in place.
        memoryToken = null
        prefs(context).edit()
            .remove(KEY_TOKEN)
            .remove(KEY_CURRENT_DEVICE_TRUSTED)
            .apply()
    }

    fun saveTrustedDeviceIdentity(
        context: Context,
        trustedDeviceIdentityId: String?,
        trustedDeviceToken: String?,
        registeredPhoneNumber: String?,
        keyAlias: String,
        persistFlagsImmediately: Boolean
    ) {
        // The device id is always rewritten from DeviceIdentityProvider.getOrCreateDeviceId,
        // whatever was stored before.
        val editor = prefs(context).edit()
            .putString(KEY_TRUSTED_IDENTITY_ID, trustedDeviceIdentityId)
            .putString(KEY_TRUSTED_DEVICE_ID, DeviceIdentityProvider.getOrCreateDeviceId(context.applicationContext))
            .putString(KEY_DEVICE_KEY_ALIAS, keyAlias)
        // A null token or blank phone number keeps the previously stored value instead of clearing
        // it.
        if (trustedDeviceToken != null) editor.putString(KEY_TRUSTED_DEVICE_TOKEN, trustedDeviceToken)
        if (!registeredPhoneNumber.isNullOrBlank()) editor.putString(KEY_TRUSTED_PHONE, registeredPhoneNumber)
        // commit blocks the caller until the write is done. apply returns at once and writes in
        // the background.
        if (persistFlagsImmediately) editor.commit() else editor.apply()
    }

    /**
     * A stored blank value is reported as null.
     */
    fun getTrustedUserId(context: Context): String? =
        prefs(context).getString(KEY_TRUSTED_IDENTITY_ID, null)?.takeIf { it.isNotBlank() }

    fun getTrustedPhoneNumber(context: Context): String? =
        prefs(context).getString(KEY_TRUSTED_PHONE, null)?.takeIf { it.isNotBlank() }

    fun getDeviceKeyAlias(context: Context): String? =
        prefs(context).getString(KEY_DEVICE_KEY_ALIAS, null)?.takeIf { it.isNotBlank() }

    /**
     * A missing token is returned as an empty string, not null.
     */
    fun getTrustedDeviceToken(context: Context): String =
        prefs(context).getString(KEY_TRUSTED_DEVICE_TOKEN, null).orEmpty()

    /**
     * Returns null until some init has opened the file.
     */
    fun getTrustedDeviceId(): String? = prefs?.getString(KEY_TRUSTED_DEVICE_ID, null)

    fun saveCurrentDeviceTrusted(trusted: Boolean) {
        prefs?.edit()?.putBoolean(KEY_CURRENT_DEVICE_TRUSTED, trusted)?.apply()
    }

    fun saveBiometricEnabled(enabled: Boolean) {
        prefs?.edit()?.putBoolean(KEY_BIOMETRIC_ENABLED, enabled)?.apply()
    }

    fun getPendingRegistrationEmail(context: Context): String? =
        prefs(context).getString(KEY_PENDING_REGISTRATION_EMAIL, null)

    fun getPendingRegistrationTemporaryPassword(context: Context): String? =
        prefs(context).getString(KEY_PENDING_REGISTRATION_PASSWORD, null)

    fun clearPendingRegistrationCredentials(context: Context) {
        prefs(context).edit()
            .remove(KEY_PENDING_REGISTRATION_EMAIL)
            .remove(KEY_PENDING_REGISTRATION_PASSWORD)
            .apply()
    }
}
