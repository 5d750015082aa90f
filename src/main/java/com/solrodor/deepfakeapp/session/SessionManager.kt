/*
 * Keeps these two strings in plain app-private preferences, separate from AuthRepository's
 * encrypted file. AuthRepository.getUserId reads the user id from here.
 */
package com.solrodor.deepfakeapp.session

import android.content.Context

/** The last e-mail used to log in and the account user id, kept across app starts. */
object SessionManager {
    private const val PREFS_NAME = "verifro_session"
    private const val KEY_LAST_LOGIN_EMAIL = "last_login_email"
    private const val KEY_USER_ID = "user_id"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The e-mail is stored exactly as given, without the trimming and lower-casing
     * BiometricLoginManager applies.
     */
    fun saveLastLoginEmail(context: Context, email: String) {
        prefs(context).edit().putString(KEY_LAST_LOGIN_EMAIL, email).apply()
    }

    /**
     * A missing e-mail is returned as an empty string.
     */
    fun getLastLoginEmail(context: Context): String =
        prefs(context).getString(KEY_LAST_LOGIN_EMAIL, null).orEmpty()

    fun saveUserId(context: Context, userId: String) {
        prefs(context).edit().putString(KEY_USER_ID, userId).apply()
    }

    /**
     * A blank stored id is reported as null, the same as a missing one.
     */
    fun getUserId(context: Context): String? =
        prefs(context).getString(KEY_USER_ID, null)?.takeIf { it.isNotBlank() }
}
