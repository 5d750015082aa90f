package com.solrodor.deepfakeapp.ui

import android.content.Context
import android.content.ContextWrapper
import androidx.fragment.app.FragmentActivity
import com.solrodor.deepfakeapp.network.ApiService
import com.solrodor.deepfakeapp.network.DeviceProofChallengeRequest
import com.solrodor.deepfakeapp.security.CryptoManager
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

private const val NAVIGATION_STATE_PREFERENCES_NAME = "verifro_navigation_state"
private const val OPEN_PERSONAL_DETAILS_AFTER_PHONE_LOGIN_KEY = "open_personal_details_after_phone_login"
private const val PREFERRED_DEVICE_ACTION_PREFERENCES_NAME = "verifro_preferred_device_action"
private const val PREFERRED_DEVICE_ACTION_KEY = "preferred_action"
private const val TEMPORARY_LOGIN_PREFERENCES_NAME = "verifro_temporary_login"
private const val TEMPORARY_LOGIN_PENDING_KEY = "pending"
private const val TEMPORARY_LOGIN_TOKEN_KEY = "temporary_password_token"
private const val TEMPORARY_LOGIN_EMAIL_KEY = "email"
private const val UNKNOWN_DEVICE_INCIDENT_PREFERENCES_NAME = "verifro_unknown_device_phone_incident"
private const val UNKNOWN_DEVICE_INCIDENT_PREFERRED_ACTION_KEY = "preferred_action"
private const val UNKNOWN_DEVICE_INCIDENT_EMAIL_KEY = "email"
private const val UNKNOWN_DEVICE_INCIDENT_TOKEN_KEY = "token"
private const val UNKNOWN_DEVICE_INCIDENT_PENDING_KEY = "pending"
private const val EMAIL_NOT_VERIFIED_LOGIN_MESSAGE =
        "כתובת המייל טרם אומתה. לחץ על „אישור” לקבלת מייל אימות. לא ניתן להתחבר לפני האימות"
private const val LOGIN_PHONE_VERIFICATION_FAILURE_MESSAGE =
        "לא התקבל מענה מטלפון היעד בתוך 20 שניות.\n\nאנא בדוק שמספר הטלפון נכון ושהטלפון זמין לקבלת שיחת האימות, ולאחר מכן נסה להתחבר שוב."
private const val LOGIN_PHONE_VERIFICATION_NETWORK_FAILURE_MESSAGE =
        "אירעה שגיאת תקשורת במהלך אימות מספר הטלפון.\n\nהספינר נסגר ולא בוצעה כניסה. בדוק את החיבור ונסה שוב."
private const val LOGIN_PHONE_VERIFICATION_POLL_INTERVAL_MS = 1_000L
private const val LOGIN_PHONE_VERIFICATION_TIMEOUT_MS = 20_000L
private const val LOGIN_PHONE_VERIFICATION_FIRST_LOGIN_DELAY_MS = 1_000L

/**
 * Walks the ContextWrapper chain to the hosting FragmentActivity, and returns null if the chain
 * ends at a context that is not a wrapper.
 */
private fun Context.findFragmentActivity(): FragmentActivity? {
    var current: Context? = this
    while (current != null) {
        when (current) {
            is FragmentActivity -> return current
            is ContextWrapper -> current = current.baseContext
            else -> return null
        }
    }
    return null
}

private suspend fun createRegisteredDeviceProof(
    api: ApiService,
    publicKey: String,
    email: String? = null,
    phoneNumber: String? = null
): DeviceProofAttempt {
    val response = api.createDeviceProofChallenge(
        DeviceProofChallengeRequest(
            email = email?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() },
            phone_number = phoneNumber?.trim()?.takeIf { it.isNotEmpty() },
            public_key = publicKey
        )
    )
    // A 404 means the server has no device-proof endpoint, so the caller gets an unsupported
    // attempt instead of an error.
    if (response.code() == 404) {
        return DeviceProofAttempt(supported = false, credentials = null)
    }
    if (!response.isSuccessful) {
        val rawText = response.errorBody()?.string()?.takeIf { it.isNotBlank() }
        throw IllegalStateException(rawText ?: "לא ניתן לבצע כעת אימות קריפטוגרפי של המכשיר.")
    }
    val body = response.body()
        ?: throw IllegalStateException("השרת החזיר תשובת אימות מכשיר ריקה.")
    val challengeToken = body.challenge_token?.trim().orEmpty()
    val signaturePayload = body.signature_payload.orEmpty()
    // Success alone is not enough: a missing token or payload would give a signature that cannot
    // be matched to a challenge.
    if (!body.success || challengeToken.isEmpty() || signaturePayload.isEmpty()) {
        throw IllegalStateException(body.message?.takeIf { it.isNotBlank() }
            ?: "לא ניתן לבצע כעת אימות קריפטוגרפי של המכשיר.")
    }
    // The server's payload is signed exactly as received, so it must not be trimmed or changed
    // before signing.
    val signatureBase64 = CryptoManager.signData(signaturePayload)
    return DeviceProofAttempt(
        supported = true,
        credentials = DeviceProofCredentials(
            challengeToken = challengeToken,
            signatureBase64 = signatureBase64
        )
    )
}

fun normalizePhoneForLoginVerification(phone: String?): String {
    val raw = phone?.trim().orEmpty()
    if (raw.isBlank()) return ""
    // Keeps digits and '+', so "054-123 4567" becomes "0541234567" before the prefix rules run.
    val cleaned = raw.replace(Regex("[^0-9+]"), "")
    if (cleaned.startsWith("+972")) return cleaned
    val digits = cleaned.replace(Regex("[^0-9]"), "")
    return when {
        // A leading 0 is swapped for +972, for example "0541234567" becomes "+972541234567".
        digits.startsWith("0") -> "+972${digits.substring(1)}"
        digits.startsWith("972") -> "+$digits"
        cleaned.startsWith("+") -> cleaned
        else -> digits
    }
}

private fun formatPhoneForLoginDisplay(phone: String?): String {
    val normalized = normalizePhoneForLoginVerification(phone)
    return when {
        // Only a 13-character +9725 number is shown in local form, for example "+972541234567"
        // becomes "0541234567"; any other number keeps the text the user typed.
        normalized.startsWith("+9725") && normalized.length == 13 -> "0${normalized.substring(4)}"
        else -> phone?.trim().orEmpty().ifBlank { normalized }
    }
}

fun buildLoginPhoneVerificationMessage(phoneNumber: String?): String {
    val displayPhone = formatPhoneForLoginDisplay(phoneNumber)
    return buildString {
        append("מתבצעת בדיקת אימות לטלפון מס׳ ")
        append(displayPhone)
        append(".\n\n")
        append("בעוד רגע תתקבל שיחת אימות קצרה מ־וריפרו.")
        append("\nאין צורך לענות")
    }
}

fun parseLoginPhoneVerificationExpiresAtMs(rawValue: String?): Long? {
    val raw = rawValue?.trim().orEmpty()
    if (raw.isBlank()) return null
    raw.toLongOrNull()?.let { numeric ->
        // Small numeric values are epoch seconds, larger ones epoch milliseconds.
        return if (numeric <= 10_000_000_000L) numeric * 1_000L else numeric
    }
    // Patterns are tried in order and the first one giving a positive time wins; a failed parse
    // only moves on to the next pattern, and if none match the result is null.
    val patterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX"
    )
    patterns.forEach { pattern ->
        try {
            val sdf = SimpleDateFormat(pattern, Locale.US)
            // The UTC zone only matters for the literal 'Z' patterns; XXX patterns read the offset
            // from the text itself.
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            val parsed = sdf.parse(raw)?.time
            if (parsed != null && parsed > 0L) return parsed
        } catch (_: Exception) {
        }
    }
    return null
}

fun isPhoneVerificationRequiredLoginError(httpStatus: Int?, code: String?, rawText: String?): Boolean {
    val normalizedCode = code?.uppercase(Locale.ROOT).orEmpty()
    val normalizedRaw = rawText?.uppercase(Locale.ROOT).orEmpty()
    // Both checks require status 409; the marker may be found either in the error code or in the
    // raw body text.
    return httpStatus == 409 && (
        normalizedCode.contains("PHONE_VERIFICATION_REQUIRED") ||
            normalizedRaw.contains("PHONE_VERIFICATION_REQUIRED")
        )
}

fun loginPhoneErrorMessage(code: String?, message: String?, httpStatus: Int? = null): String {
    val normalizedCode = code?.uppercase(Locale.ROOT).orEmpty()
    val normalizedMessage = message?.uppercase(Locale.ROOT).orEmpty()
    // A 403 status or a device-mismatch marker always yields the not-bound message, even when the
    // server sent its own message.
    if (httpStatus == 403 ||
        normalizedCode.contains("PHONE_NOT_BOUND_TO_THIS_DEVICE") ||
        normalizedCode.contains("PHONE_DEVICE_PUBLIC_KEY_MISMATCH") ||
        normalizedMessage.contains("אינו שייך למכשיר")
    ) {
        return "מספר הטלפון אינו שייך למכשיר זה."
    }
    return when {
        normalizedCode.contains("INVALID_PHONE_NUMBER") -> "מספר הטלפון אינו תקין"
        normalizedCode.contains("PHONE_VERIFICATION_THROTTLED") -> "נשלחה בקשת אימות לאחרונה. נסה שוב בעוד כדקה"
        // A server message is shown only when no known code matched.
        !message.isNullOrBlank() -> message
        else -> "וריפרו לא הצליחה לאמת את מספר הטלפון. נסה שוב"
    }
}

private fun cleanUnknownDeviceIncidentText(value: String?): String? {
    val text = value?.trim().orEmpty()
    // The literal text "null" is treated as missing, in the same way as a blank value.
    return text.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
}

private fun unknownDeviceIncidentPhoneRoleLabel(role: String?): String? =
    when (role?.trim()?.uppercase(Locale.US)) {
        "PRIMARY" -> "מספר ראשי"
        "ADDITIONAL" -> "מספר נוסף"
        else -> null
    }
