/*
 * Runs the app's login screen: a composable that keeps all form state in remembered MutableState
 * values and hands those states to top-level functions, which run the server calls and write
 * results back into them. On first composition, several LaunchedEffects read shared preferences
 * (pending registration credentials, a re-enrollment reminder, an unknown-device incident, a
 * preferred device action, a temporary-login token) to prefill fields or raise a dialog. Continue
 * passes every state to LoginScreenClickAction, and biometric login runs through
 * startBiometricLogin. A re-enrollment lock, set through markReenrollmentLocked or
 * routeDurableReenrollmentLock, pins the screen to email and password, hides the phone field and
 * swallows back presses. A verified phone login is held as a PendingPhoneLoginCompletion and is
 * saved by commitPhoneLoginCompletion only when the user confirms the success dialog.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import android.content.ContextWrapper
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.biometric.BiometricManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.solrodor.deepfakeapp.RestoreReenrollmentManager
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.deviceaddition.DeviceAdditionEntryContext
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.ApiService
import com.solrodor.deepfakeapp.network.BiometricChallengeRequest
import com.solrodor.deepfakeapp.network.BiometricEnrollRequest
import com.solrodor.deepfakeapp.network.BiometricVerifyRequest
import com.solrodor.deepfakeapp.network.DeviceActionOptionDto
import com.solrodor.deepfakeapp.network.DeviceProofChallengeRequest
import com.solrodor.deepfakeapp.security.BiometricLoginManager
import com.solrodor.deepfakeapp.security.CryptoManager
import com.solrodor.deepfakeapp.session.AuthRepository
import com.solrodor.deepfakeapp.session.SessionManager
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private const val NAVIGATION_STATE_PREFERENCES_NAME = "verifro_navigation_state"
private const val OPEN_PERSONAL_DETAILS_AFTER_PHONE_LOGIN_KEY = "open_personal_details_after_phone_login"
/**
 * These preference file and key names match the string literals that LoginScreen's effects and the
 * two clear functions below read. Renaming one here without renaming those literals would split
 * the data across two files.
 */
internal const val PREFERRED_DEVICE_ACTION_PREFERENCES_NAME = "verifro_preferred_device_action"
internal const val PREFERRED_DEVICE_ACTION_KEY = "preferred_action"
/**
 * The temporary-login file: pending flags a token waiting to be redeemed, and the effect at 491
 * reads the token and email keys and clears the file.
 */
internal const val TEMPORARY_LOGIN_PREFERENCES_NAME = "verifro_temporary_login"
internal const val TEMPORARY_LOGIN_PENDING_KEY = "pending"
internal const val TEMPORARY_LOGIN_TOKEN_KEY = "temporary_password_token"
internal const val TEMPORARY_LOGIN_EMAIL_KEY = "email"
/**
 * The unknown-device incident file, read by the effect at 440 and wiped whole by
 * clearUnknownDeviceIncidentLoginState.
 */
internal const val UNKNOWN_DEVICE_INCIDENT_PREFERENCES_NAME = "verifro_unknown_device_phone_incident"
internal const val UNKNOWN_DEVICE_INCIDENT_PREFERRED_ACTION_KEY = "preferred_action"
internal const val UNKNOWN_DEVICE_INCIDENT_EMAIL_KEY = "email"
internal const val UNKNOWN_DEVICE_INCIDENT_TOKEN_KEY = "token"
internal const val UNKNOWN_DEVICE_INCIDENT_PENDING_KEY = "pending"
private const val EMAIL_NOT_VERIFIED_LOGIN_MESSAGE =
        "כתובת המייל טרם אומתה. לחץ על „אישור” לקבלת מייל אימות. לא ניתן להתחבר לפני האימות"
private const val LOGIN_PHONE_VERIFICATION_FAILURE_MESSAGE =
        "לא התקבל מענה מטלפון היעד בתוך 20 שניות.\n\nאנא בדוק שמספר הטלפון נכון ושהטלפון זמין לקבלת שיחת האימות, ולאחר מכן נסה להתחבר שוב."
private const val LOGIN_PHONE_VERIFICATION_NETWORK_FAILURE_MESSAGE =
        "אירעה שגיאת תקשורת במהלך אימות מספר הטלפון.\n\nהספינר נסגר ולא בוצעה כניסה. בדוק את החיבור ונסה שוב."
/**
 * Polling every 1 000 ms inside a 20 000 ms window allows about twenty status checks. The failure
 * message above states 20 seconds, so the timeout and that text must change together.
 */
private const val LOGIN_PHONE_VERIFICATION_POLL_INTERVAL_MS = 1_000L
private const val LOGIN_PHONE_VERIFICATION_TIMEOUT_MS = 20_000L
private const val LOGIN_PHONE_VERIFICATION_FIRST_LOGIN_DELAY_MS = 1_000L

/**
 * Walks the ContextWrapper chain through baseContext until it reaches a FragmentActivity. It
 * returns null as soon as a context is neither one, which happens when Compose's LocalContext is
 * not backed by such an activity; every biometric path below treats null as "biometrics
 * unavailable".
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

/**
 * Asks the server for a device-proof challenge bound to publicKey and signs it locally. The email
 * is trimmed and lower-cased, and a blank email or phone is sent as null. A 404 returns supported
 * = false with no credentials, so callers can carry on without the proof. Any other failure throws
 * IllegalStateException carrying the server's text or a fixed fallback. This is a suspend function
 * and must be called from a coroutine.
 */
internal suspend fun createRegisteredDeviceProof(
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
    // A 404 means the server does not offer this proof at all, so it is reported as unsupported
    // rather than thrown.
    if (response.code() == 404) {
        return DeviceProofAttempt(supported = false, credentials = null)
    }
    if (!response.isSuccessful) {
        // The error body is read once here; a blank body falls back to the fixed message.
        val rawText = response.errorBody()?.string()?.takeIf { it.isNotBlank() }
        throw IllegalStateException(rawText ?: "לא ניתן לבצע כעת אימות קריפטוגרפי של המכשיר.")
    }
    val body = response.body()
        ?: throw IllegalStateException("השרת החזיר תשובת אימות מכשיר ריקה.")
    val challengeToken = body.challenge_token?.trim().orEmpty()
    val signaturePayload = body.signature_payload.orEmpty()
    // A success flag of false, an empty token and an empty payload are all treated the same way:
    // the call throws, using the body's message when it is not blank.
    if (!body.success || challengeToken.isEmpty() || signaturePayload.isEmpty()) {
        throw IllegalStateException(body.message?.takeIf { it.isNotBlank() }
            ?: "לא ניתן לבצע כעת אימות קריפטוגרפי של המכשיר.")
    }
    // Only signature_payload is signed. The challenge token is passed back unchanged, so the
    // server can match the signature to its challenge.
    val signatureBase64 = CryptoManager.signData(signaturePayload)
    return DeviceProofAttempt(
        supported = true,
        credentials = DeviceProofCredentials(
            token = challengeToken,
            signature = signatureBase64
        )
    )
}

/**
 * Brings a typed phone number to an international form for the verification request. For example,
 * "054-123 4567" is cleaned to "0541234567" and becomes "+972541234567". "972541234567" becomes
 * "+972541234567", "+1 555" stays "+1555", and "541234567" is returned as bare digits. Blank or
 * null input returns "".
 */
fun normalizePhoneForLoginVerification(phone: String?): String {
    val raw = phone?.trim().orEmpty()
    if (raw.isBlank()) return ""
    // Drops every character except digits and '+'. A '+' left in the middle is removed only in the
    // digits-only form on the next lines.
    val cleaned = raw.replace(Regex("[^0-9+]"), "")
    // An input already in "+972" form is returned as soon as it is cleaned, without the digit-only
    // checks.
    if (cleaned.startsWith("+972")) return cleaned
    val digits = cleaned.replace(Regex("[^0-9]"), "")
    return when {
        digits.startsWith("0") -> "+972${digits.substring(1)}"
        digits.startsWith("972") -> "+$digits"
        cleaned.startsWith("+") -> cleaned
        else -> digits
    }
}

/**
 * Shows a normalized Israeli mobile number in local form. For "+972541234567" (13 chars, starting
 * "+9725"), substring(4) is "541234567" and the result is "0541234567". Any other number is shown
 * as typed, only trimmed.
 */
private fun formatPhoneForLoginDisplay(phone: String?): String {
    val normalized = normalizePhoneForLoginVerification(phone)
    return when {
        normalized.startsWith("+9725") && normalized.length == 13 -> "0${normalized.substring(4)}"
        else -> phone?.trim().orEmpty().ifBlank { normalized }
    }
}

/**
 * Builds the body text of the waiting dialog opened at 820. The phone number is formatted by
 * formatPhoneForLoginDisplay and placed inside fixed wording.
 */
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

/**
 * Reads a verification expiry as epoch milliseconds. A numeric value up to 10 000 000 000 is taken
 * as seconds, so 1 000 000 000 becomes 1 000 000 000 000, while larger numbers pass through
 * unchanged. Text is tried against the ISO-8601 patterns in order, and the first positive parse
 * wins. Blank input, or input no pattern accepts, returns null.
 */
fun parseLoginPhoneVerificationExpiresAtMs(rawValue: String?): Long? {
    val raw = rawValue?.trim().orEmpty()
    if (raw.isBlank()) return null
    raw.toLongOrNull()?.let { numeric ->
        // Small numeric values are epoch seconds, larger ones epoch milliseconds.
        return if (numeric <= 10_000_000_000L) numeric * 1_000L else numeric
    }
    val patterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX"
    )
    patterns.forEach { pattern ->
        try {
            // A new formatter is built for each pattern because SimpleDateFormat holds parse
            // state. UTC is needed for the literal 'Z' patterns, while the XXX patterns take their
            // offset from the text itself.
            val sdf = SimpleDateFormat(pattern, Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            val parsed = sdf.parse(raw)?.time
            // Results of zero or below are skipped, so such text falls through to the next pattern
            // or to null. Parse exceptions are swallowed on purpose so the loop can try the next
            // pattern.
            if (parsed != null && parsed > 0L) return parsed
        } catch (_: Exception) {
        }
    }
    return null
}

/**
 * True only for HTTP 409 where the code or the raw body contains PHONE_VERIFICATION_REQUIRED, in
 * any case. The test is a substring match, so a longer code holding that text also counts, and any
 * other status always gives false.
 */
fun isPhoneVerificationRequiredLoginError(httpStatus: Int?, code: String?, rawText: String?): Boolean {
    val normalizedCode = code?.uppercase(Locale.ROOT).orEmpty()
    val normalizedRaw = rawText?.uppercase(Locale.ROOT).orEmpty()
    return httpStatus == 409 && (
        normalizedCode.contains("PHONE_VERIFICATION_REQUIRED") ||
            normalizedRaw.contains("PHONE_VERIFICATION_REQUIRED")
        )
}

/**
 * Maps a phone-login failure to user text. The device-binding test runs first, so a 403 wins even
 * when the code is INVALID_PHONE_NUMBER. Next come the two known codes, then the server message as
 * sent, then a fixed fallback.
 */
fun loginPhoneErrorMessage(code: String?, message: String?, httpStatus: Int? = null): String {
    val normalizedCode = code?.uppercase(Locale.ROOT).orEmpty()
    val normalizedMessage = message?.uppercase(Locale.ROOT).orEmpty()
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
        !message.isNullOrBlank() -> message
        else -> "וריפרו לא הצליחה לאמת את מספר הטלפון. נסה שוב"
    }
}

/**
 * Trims incident text and returns null for blank input or the literal word "null" in any case, so
 * such values never reach the built message.
 */
private fun cleanUnknownDeviceIncidentText(value: String?): String? {
    val text = value?.trim().orEmpty()
    return text.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
}

/**
 * Only PRIMARY and ADDITIONAL, matched without regard to case, get a label. Anything else, null
 * included, returns null, and the role line is then left out at 1363.
 */
private fun unknownDeviceIncidentPhoneRoleLabel(role: String?): String? =
    when (role?.trim()?.uppercase(Locale.US)) {
        "PRIMARY" -> "מספר ראשי"
        "ADDITIONAL" -> "מספר נוסף"
        else -> null
    }

/** The method chosen on LoginMethodSelectionScreen; null on LoginScreen means the full screen. */
enum class LoginEntryMethod { PHONE_NUMBER, BIOMETRIC, EMAIL_PASSWORD }

/** The method the Continue button submits (the last one touched). */
enum class LoginMethod { EMAIL_PASSWORD, PHONE_NUMBER, BIOMETRIC }

/**
 * The login screen. A null entryMethod shows the full form with every method, while a non-null one
 * shows just that method's fields under a method header. The screen leaves only through the
 * callbacks: onLoginSuccess after a session is stored, onBack from the header button,
 * onForgotPassword, onPasswordChangeRequired from the error dialog, and onNewDeviceActionRequired
 * for device-addition flows.
 */
@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    onBack: () -> Unit,
    onPasswordChangeRequired: (String) -> Unit = {},
    onNewDeviceActionRequired: (DeviceAdditionEntryContext) -> Unit = {},
    onForgotPassword: () -> Unit,
    autoStartBiometric: Boolean = false,
    entryMethod: LoginEntryMethod? = null,
) {
    val context = LocalContext.current
    val activity = context.findFragmentActivity()
    val BIOMETRIC_TAG = "BIOMETRIC_LOGIN"
    val phoneLoginAllowed = true
    // init runs on every recomposition, before the remembered state and the effects below read
    // from the repository.
    AuthRepository.init(context)
    // Seeded once from the persisted lock flag. After that, only markReenrollmentLocked flips it,
    // and it persists the flag first so a restart shows the lock again.
    val reenrollmentLocked = remember { mutableStateOf(RestoreReenrollmentManager.isDeviceReenrollmentLocked(context)) }

    // Load last email - EMPTY password for security
    val savedEmail = SessionManager.getLastLoginEmail(context)
    // The email field starts with the last saved login email and the cursor at its end; the
    // password always starts empty.
    val emailState = remember { mutableStateOf(TextFieldValue(savedEmail, selection = TextRange(savedEmail.length))) }
    val passwordState = remember { mutableStateOf(TextFieldValue("")) }
    // Set once the app itself fills the password (pending registration or temporary login). From
    // then on the field ignores typing, and showEmailNotVerifiedDialog keeps the value instead of
    // clearing it.
    val passwordAutoFilledLocked = remember { mutableStateOf(false) }
    // For phone number login
    val phoneNumberState = remember { mutableStateOf(TextFieldValue("")) }

    // Keyed on entryMethod, so a new entry method resets the submitted method; the full screen
    // (null) starts on EMAIL_PASSWORD.
    val loginMethod = remember(entryMethod) {
        mutableStateOf(
            when (entryMethod) {
                null -> LoginMethod.EMAIL_PASSWORD
                LoginEntryMethod.PHONE_NUMBER -> LoginMethod.PHONE_NUMBER
                LoginEntryMethod.BIOMETRIC -> LoginMethod.BIOMETRIC
                LoginEntryMethod.EMAIL_PASSWORD -> LoginMethod.EMAIL_PASSWORD
            }
        )
    }

    val phoneLoginVerificationMessage = remember { mutableStateOf("") }
    // rememberMe also applies to phone and biometric logins, passed to commitPhoneLoginCompletion
    // and startBiometricLogin, even though the checkbox only appears in email mode.
    val rememberMe = remember { mutableStateOf(true) } // checked by default
    val passwordVisible = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val dialogTitle = remember { mutableStateOf("הודעה") }
    val isLoading = remember { mutableStateOf(false) }
    val showReenrollmentForm = remember { mutableStateOf(false) }
    // These three states carry a pending "email not verified" case from showEmailNotVerifiedDialog
    // to the error dialog's confirm row, which asks for a new verification mail.
    val pendingEmailVerificationResendToken = remember { mutableStateOf<String?>(null) }
    val pendingEmailVerificationEmail = remember { mutableStateOf<String?>(null) }
    val pendingEmailVerificationResendAfterDialog = remember { mutableStateOf(false) }
    val pendingMandatoryPasswordChangeToken = remember { mutableStateOf<String?>(null) }
    val pendingUnknownDeviceIncidentToken = remember { mutableStateOf<String?>(null) }
    val pendingUnknownDevicePreferredAction = remember { mutableStateOf<String?>(null) }
    val pendingGenericPreferredDeviceAction = remember { mutableStateOf<String?>(null) }
    val phoneLoginSuccessDialogVisible = remember { mutableStateOf(false) }
    // A phone login that the server has verified but the user has not yet confirmed; the session
    // is written only from the success dialog at 842.
    val pendingPhoneLoginCompletion = remember { mutableStateOf<PendingPhoneLoginCompletion?>(null) }
    val pendingReenrollmentEntryContext = remember { mutableStateOf<DeviceAdditionEntryContext?>(null) }

    // Read once per activity. A null activity or a thrown exception leaves null, which maps to the
    // generic "unavailable" text below.
    val biometricStrongAuthResult = remember(activity) {
        activity?.let {
            runCatching {
                BiometricLoginManager.biometricStrongAuthResult(it)
            }.getOrNull()
        }
    }
    val biometricStatusMessage = when (biometricStrongAuthResult) {
        BiometricManager.BIOMETRIC_SUCCESS -> null
        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
            "התחברות ביומטרית אינה זמינה. עליך להגדיר כניסה באמצעות טביעת אצבע או זיהוי פנים במכשיר זה."
        BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
        BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED ->
            "התחברות ביומטרית אינה נתמכת במכשיר זה."
        else ->
            "התחברות ביומטרית אינה זמינה כרגע במכשיר זה."
    }

    // biometric available based on capability/registration
    val hasSavedBiometric = remember(context, savedEmail) {
        // The same trim-and-lowercase as startBiometricLogin, so both look up enrollment under the
        // same key.
        val normalizedEmail = savedEmail.trim().lowercase()
        normalizedEmail.isNotBlank() && BiometricLoginManager.isEnrollmentActive(context, normalizedEmail)
    }
    // A fresh MutableState is built whenever a key changes. A value that
    // enrollBiometricAfterVerifiedLogin wrote into the old state is therefore dropped on the next
    // key change and recomputed from all six conditions here.
    val biometricLoginAllowed = remember(
        reenrollmentLocked.value,
        context,
        savedEmail,
        activity,
        biometricStrongAuthResult,
    ) {
        val normalizedEmail = savedEmail.trim().lowercase()
        mutableStateOf(
            activity != null &&
                normalizedEmail.isNotBlank() &&
                !reenrollmentLocked.value &&
                hasSavedBiometric &&
                biometricStrongAuthResult == BiometricManager.BIOMETRIC_SUCCESS &&
                runCatching { BiometricLoginManager.hasKey() }.getOrDefault(false)
        )
    }
    // A step parked until the user confirms the error dialog; LoginScreenPasswordChangeRow reads
    // and runs it.
    val pendingBiometricEnrollmentContinuation = remember { mutableStateOf<(() -> Unit)?>(null) }

    // Recomputes enrollment, key and strong-auth status for the log instead of reusing the
    // remembered values, so the log reflects the moment the keys changed.
    LaunchedEffect(savedEmail, reenrollmentLocked.value, activity, biometricLoginAllowed.value) {
        val normalizedEmail = savedEmail.trim().lowercase()
        android.util.Log.d(
            BIOMETRIC_TAG,
            "Login eligibility: emailPresent=${normalizedEmail.isNotBlank()} enrollmentActive=${normalizedEmail.isNotBlank() && BiometricLoginManager.isEnrollmentActive(context, normalizedEmail)} hasKey=${runCatching { BiometricLoginManager.hasKey() }.getOrDefault(false)} reenrollmentLocked=${reenrollmentLocked.value} strongAuthResult=${activity?.let { runCatching { BiometricLoginManager.biometricStrongAuthResult(it) }.getOrNull() } ?: "NO_ACTIVITY"} biometricLoginAllowed=${biometricLoginAllowed.value}"
        )
    }

    // Avoid auto-auth loops: prevent repeated auto-start attempts in the same composition session.
    val biometricAutoStartConsumed = remember { mutableStateOf(false) }

    // The method switches to BIOMETRIC before the prompt starts, so the selected-method view shows
    // the biometric status line during the attempt.
    LaunchedEffect(autoStartBiometric, biometricLoginAllowed.value) {
        if (autoStartBiometric && biometricLoginAllowed.value && !biometricAutoStartConsumed.value) {
            biometricAutoStartConsumed.value = true
            loginMethod.value = LoginMethod.BIOMETRIC
            startBiometricLogin(activity, context, dialogTitle, errorMessage, isLoading, onLoginSuccess, rememberMe)
        }
    }

    // Swallow back presses while the device is locked for re-enrollment.
    BackHandler(enabled = reenrollmentLocked.value) { }

    LaunchedEffect(reenrollmentLocked.value) {
        if (reenrollmentLocked.value) {
            // Any lock resets the screen to email and password and drops a phone waiting message,
            // so the phone dialog at 820 cannot stay open.
            loginMethod.value = LoginMethod.EMAIL_PASSWORD
            phoneLoginVerificationMessage.value = ""
            val requestId = RestoreReenrollmentManager.pendingDeviceReenrollmentRequestId(context)
            if (!requestId.isNullOrBlank() && pendingReenrollmentEntryContext.value == null) {
                // Only a non-blank stored request id resumes the re-enrollment flow, and only when
                // no re-enrollment entry is already pending; with none, the screen stays locked on
                // email/password with the phone fields hidden and back presses swallowed.
                routeDurableReenrollmentLock(
                    context = context,
                    reenrollmentLocked = reenrollmentLocked,
                    loginMethod = loginMethod,
                    phoneLoginVerificationMessage = phoneLoginVerificationMessage,
                    phoneLoginSuccessDialogVisible = phoneLoginSuccessDialogVisible,
                    pendingPhoneLoginCompletion = pendingPhoneLoginCompletion,
                    dialogTitle = dialogTitle,
                    errorMessage = errorMessage,
                    rememberMe = rememberMe,
                    onNewDeviceActionRequired = onNewDeviceActionRequired,
                    pendingReenrollmentEntryContext = pendingReenrollmentEntryContext,
                    requestId = requestId,
                    approvalMessage = "ממשיכים את בקשת עדכון נתוני הטלפון הפעילה.",
                )
            }
        }
    }

    LaunchedEffect(Unit) {
        AuthRepository.init(context)
        // Pending registration credentials count only when both the email and the temporary
        // password are non-blank.
        val pendingEmail = AuthRepository.getPendingRegistrationEmail(context)
            ?.trim()
            ?.lowercase()
            .orEmpty()
        val pendingPassword = AuthRepository.getPendingRegistrationTemporaryPassword(context)
            ?.trim()
            .orEmpty()
        if (pendingEmail.isNotBlank() && pendingPassword.isNotBlank()) {
            loginMethod.value = LoginMethod.EMAIL_PASSWORD
            emailState.value = TextFieldValue(pendingEmail, TextRange(pendingEmail.length))
            // The temporary password is filled, hidden and locked against edits, and the email is
            // saved as the last login so later biometric lookups use it.
            passwordState.value = TextFieldValue(pendingPassword, TextRange(pendingPassword.length))
            passwordAutoFilledLocked.value = true
            passwordVisible.value = false
            SessionManager.saveLastLoginEmail(context, pendingEmail)
            android.util.Log.d("FLOW", "PENDING REGISTRATION CREDENTIALS PREFILLED SECURELY")
        }
    }

    // Show reminder after re-enrollment completion.
    LaunchedEffect(Unit) {
        // The reminder keys are removed before the dialog is set, so it appears only once. A
        // stored expiry of 0 means none was recorded and selects the non-expired text.
        val prefs = context.getSharedPreferences("verifro_reenrollment_state", android.content.Context.MODE_PRIVATE)
        val shouldShow = prefs.getBoolean("reenrollment_login_form_required", false)
        val prefillCode = prefs.getString("reenrollment_prefill_code", null)
            ?.trim()
            ?.filter { it.isDigit() }
            ?.take(6)
        val deviceLinkExpiresAtMs = prefs.getLong("reenrollment_link_expires_at", 0L)
        if (shouldShow) {
            prefs.edit()
                .remove("reenrollment_login_form_required")
                .remove("reenrollment_prefill_code")
                .remove("reenrollment_link_token")
                .remove("reenrollment_link_expires_at")
                .apply()
            showReenrollmentForm.value = false
            dialogTitle.value = "מסלול האבטחה עודכן"
            val now = System.currentTimeMillis()
            // The expired wording is chosen only when a positive expiry lies in the past: with an
            // expiry of 1 000 and a current time of 2 000, the first text is used.
            errorMessage.value = if (deviceLinkExpiresAtMs > 0L && now > deviceLinkExpiresAtMs) {
                "הקישור הישן פג תוקף. התחבר מחדש. אם נדרשת הפעלה מחדש, האישור יתבצע באמצעות קישור מאובטח במייל ולאחריו חתימה קריפטוגרפית מהמכשיר."
            } else {
                "אין עוד אישור מכשיר באמצעות קוד שמוזן באפליקציה. התחבר מחדש; אם נדרשת הפעלה מחדש, יישלח קישור מאובטח למייל ולאחר אישורו תושלם חתימה קריפטוגרפית מהמכשיר."
            }
        }
    }

    // Resume a pending unknown-device incident opened from the security email link.
    LaunchedEffect(Unit) {
        val preferences = context.getSharedPreferences(
            "verifro_unknown_device_phone_incident",
            android.content.Context.MODE_PRIVATE,
        )
        // Nothing happens unless the incident file's pending flag is set.
        if (!preferences.getBoolean("pending", false)) return@LaunchedEffect
        val incidentToken = preferences.getString("token", null)?.trim().orEmpty()
        val pendingEmail = preferences.getString("email", null)?.trim()?.lowercase().orEmpty()
        // Only the three device-action codes listed are kept; any other stored value, in any case,
        // becomes null.
        val preferredAction = preferences.getString("preferred_action", null)
            ?.trim()
            ?.uppercase(Locale.US)
            ?.takeIf {
                it == "REPLACE_EXISTING_DEVICE" ||
                    it == "ADD_ADDITIONAL_DEVICE" ||
                    it == "REENROLL_EXISTING_DEVICE"
            }
        // A pending incident without a token wipes the whole file, so the invalid-link dialog is
        // not raised again on the next visit.
        if (incidentToken.isBlank()) {
            preferences.edit().clear().apply()
            pendingUnknownDeviceIncidentToken.value = null
            dialogTitle.value = "קישור אבטחה אינו תקין"
            errorMessage.value = "קישור האבטחה חסר או אינו תקין. יש לפתוח מחדש את הקישור מהמייל."
        } else {
            pendingUnknownDeviceIncidentToken.value = incidentToken
            pendingUnknownDevicePreferredAction.value = preferredAction
            loginMethod.value = LoginMethod.EMAIL_PASSWORD
            phoneLoginVerificationMessage.value = ""
            if (pendingEmail.isNotBlank()) {
                emailState.value = TextFieldValue(pendingEmail, TextRange(pendingEmail.length))
                SessionManager.saveLastLoginEmail(context, pendingEmail)
            }
        }
    }

    // Load a generic preferred device action saved before login.
    LaunchedEffect(Unit) {
        val preferences = context.getSharedPreferences(
            "verifro_preferred_device_action",
            android.content.Context.MODE_PRIVATE,
        )
        // Uses the same three-code filter as the incident action, so any other stored value loads
        // as null.
        pendingGenericPreferredDeviceAction.value = preferences
            .getString("preferred_action", null)
            ?.trim()
            ?.uppercase(Locale.US)
            ?.takeIf {
                it == "REPLACE_EXISTING_DEVICE" ||
                    it == "ADD_ADDITIONAL_DEVICE" ||
                    it == "REENROLL_EXISTING_DEVICE"
            }
    }

    // Redeem a pending temporary-login token and prefill the returned credentials.
    LaunchedEffect(Unit) {
        // The lock is checked only when this effect starts, so a lock set afterwards does not stop
        // a redemption already running.
        if (reenrollmentLocked.value) return@LaunchedEffect
        val preferences = context.getSharedPreferences(
            "verifro_temporary_login",
            android.content.Context.MODE_PRIVATE,
        )
        if (!preferences.getBoolean("pending", false)) return@LaunchedEffect

        val pendingEmail = preferences.getString("email", null)?.trim()?.lowercase().orEmpty()
        val pendingToken = preferences.getString("temporary_password_token", null)?.trim().orEmpty()
        loginMethod.value = LoginMethod.EMAIL_PASSWORD
        errorMessage.value = null
        if (pendingEmail.isNotBlank()) {
            emailState.value = TextFieldValue(pendingEmail, TextRange(pendingEmail.length))
        }
        // A pending flag without a token clears the file and explains the invalid link; the email
        // was already prefilled above when present.
        if (pendingToken.isBlank()) {
            preferences.edit().clear().apply()
            dialogTitle.value = "פרטי כניסה זמניים"
            errorMessage.value = "קישור החזרה לאפליקציה אינו תקין. ניתן להשתמש באפשרות שכחתי סיסמה."
            return@LaunchedEffect
        }

        // isLoading disables every field and button and hides the header button until the finally
        // block clears it.
        isLoading.value = true
        try {
            val deviceIdentity = DeviceIdentityProvider.getDeviceIdentity(context, null)
            // The request runs on the IO dispatcher, and the result is handled back on the
            // effect's own dispatcher, where the state writes below happen.
            val response = withContext(Dispatchers.IO) {
                requestTemporaryPasswordLogin(
                    context = context,
                    temporaryPasswordToken = pendingToken,
                    currentDeviceIdentity = deviceIdentity,
                )
            }
            val body = response.body()
            val errorBody = if (response.isSuccessful) null else response.errorBody()?.string()
            // An error body that is not JSON is treated like a missing one; the code and message
            // then come only from the success body.
            val parsedError = try {
                if (errorBody.isNullOrBlank()) null else JSONObject(errorBody)
            } catch (e: Exception) {
                null
            }
            val successEmail = body?.email?.trim()?.lowercase().orEmpty()
            val successPassword = body?.temporary_password.orEmpty()
            // Prefill needs a successful HTTP status, success == true, and both a non-blank email
            // and a non-blank temporary password.
            if (response.isSuccessful && body?.success == true && successEmail.isNotBlank() && successPassword.isNotBlank()) {
                emailState.value = TextFieldValue(successEmail, TextRange(successEmail.length))
                passwordState.value = TextFieldValue(successPassword, TextRange(successPassword.length))
                passwordAutoFilledLocked.value = true
                passwordVisible.value = false
                SessionManager.saveLastLoginEmail(context, successEmail)
                // The token file is cleared only after a successful prefill, so an attempt that
                // throws keeps the token for the next visit.
                preferences.edit().clear().apply()
                android.util.Log.d("FLOW", "SECURE TEMPORARY LOGIN CREDENTIALS PREFILLED")
            } else {
                val errorCode = body?.code ?: parsedError?.optString("code")
                val serverMessage = body?.message ?: parsedError?.optString("message")
                // A 423 or a REENROLLMENT_LOCKED code routes to the lock. The request id comes
                // from reenrollment_request_id, then from request_id, and becomes null when both
                // are blank; routeDurableReenrollmentLock then keeps the lock without opening an
                // entry.
                if (response.code() == 423 || errorCode.equals("REENROLLMENT_LOCKED", ignoreCase = true)) {
                    val requestId = parsedError?.optString("reenrollment_request_id")?.trim().orEmpty()
                        .ifBlank { parsedError?.optString("request_id")?.trim().orEmpty() }
                        .ifBlank { null }
                    preferences.edit().clear().apply()
                    routeDurableReenrollmentLock(
                        context = context,
                        reenrollmentLocked = reenrollmentLocked,
                        loginMethod = loginMethod,
                        phoneLoginVerificationMessage = phoneLoginVerificationMessage,
                        phoneLoginSuccessDialogVisible = phoneLoginSuccessDialogVisible,
                        pendingPhoneLoginCompletion = pendingPhoneLoginCompletion,
                        dialogTitle = dialogTitle,
                        errorMessage = errorMessage,
                        rememberMe = rememberMe,
                        onNewDeviceActionRequired = onNewDeviceActionRequired,
                        pendingReenrollmentEntryContext = pendingReenrollmentEntryContext,
                        requestId = requestId,
                        approvalMessage = serverMessage,
                        email = pendingEmail,
                    )
                } else {
                    // Client errors and the two token codes drop the stored token. Server errors
                    // keep it, so reopening the screen tries the redemption again.
                    if (response.code() in 400..499 || errorCode == "TEMPORARY_PASSWORD_LOGIN_TOKEN_INVALID" || errorCode == "TEMPORARY_PASSWORD_LOGIN_TOKEN_NOT_ACTIVE") {
                        preferences.edit().clear().apply()
                    }
                    dialogTitle.value = "פרטי כניסה זמניים"
                    errorMessage.value = serverMessage?.trim()?.ifBlank { null }
                        ?: "לא ניתן למלא את פרטי הכניסה. ניתן להשתמש באפשרות שכחתי סיסמה."
                }
            }
        } catch (error: Exception) {
            android.util.Log.e("FLOW", "SECURE TEMPORARY LOGIN REDEMPTION FAILED", error)
            dialogTitle.value = "פרטי כניסה זמניים"
            errorMessage.value = "שגיאת רשת. לא ניתן למלא כעת את פרטי הכניסה. נסה לפתוח שוב את הקישור מהמייל."
        } finally {
            isLoading.value = false
        }
    }

    // A lock or a pending incident overrides entryMethod and shows the full layout, so both cases
    // use the full-screen fields and header.
    val showMethodHeader = entryMethod != null && !reenrollmentLocked.value && pendingUnknownDeviceIncidentToken.value.isNullOrBlank()
    val headerTitle = when {
        reenrollmentLocked.value -> "עדכון נתוני הטלפון"
        showMethodHeader && entryMethod == LoginEntryMethod.PHONE_NUMBER -> "כניסה באמצעות מספר טלפון"
        showMethodHeader && entryMethod == LoginEntryMethod.BIOMETRIC -> "כניסה באמצעות זיהוי ביומטרי"
        showMethodHeader && entryMethod == LoginEntryMethod.EMAIL_PASSWORD -> "כניסה באמצעות מייל וסיסמה"
        else -> "כניסה למערכת"
    }
    // In selected-method mode the secondary action means "go back", not "quit the app".
    val headerButtonLabel = if (showMethodHeader) "חזרה" else "יציאה"

    // The header button is hidden while loading or locked; together with the BackHandler above,
    // this leaves no exit from the locked screen.
    PublicFlowScaffold(
        title = headerTitle,
        buttonText = headerButtonLabel,
        onButtonClick = onBack,
        showButton = !isLoading.value && !reenrollmentLocked.value,
        contentPadding = PaddingValues(0.dp),
    ) {
        // verticalScroll so the form can scroll when fields are revealed
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Spacer(modifier = Modifier.height(16.dp))
            // While showReenrollmentForm is true the whole form is hidden; in this code only the
            // re-enrollment reminder effect sets it, and it sets it to false.
            if (!showReenrollmentForm.value) {
                if (showMethodHeader && entryMethod != null) {
                    LoginEntryMethodHeader(entryMethod)
                    Spacer(modifier = Modifier.height(20.dp))
                }

                // The biometric button appears only in full mode without a lock; selected-method
                // mode shows the status text at 725 instead.
                if (!reenrollmentLocked.value && !showMethodHeader) {
                    CompositionLocalProvider(
                        LocalLayoutDirection provides LayoutDirection.Rtl
                    ) {
                        if (biometricLoginAllowed.value) {
                            TextButton(
                                onClick = {
                                    loginMethod.value = LoginMethod.BIOMETRIC
                                    startBiometricLogin(activity, context, dialogTitle, errorMessage, isLoading, onLoginSuccess, rememberMe)
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !isLoading.value,
                            ) {
                                Text("כניסה באמצעות זיהוי ביומטרי")
                            }
                        } else if (hasSavedBiometric && biometricStatusMessage != null) {
                            Text(
                                text = biometricStatusMessage,
                                modifier = Modifier.fillMaxWidth(),
                                color = MaterialTheme.colorScheme.error,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                } else if (reenrollmentLocked.value) {
                    CompositionLocalProvider(
                        LocalLayoutDirection provides LayoutDirection.Rtl
                    ) {
                        Text(
                            text = "ממשיכים את בקשת עדכון נתוני הטלפון הפעילה.",
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                // Notice shown while an unknown-device incident is pending.
                if (!pendingUnknownDeviceIncidentToken.value.isNullOrBlank()) {
                    Spacer(modifier = Modifier.height(8.dp))
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                        Text(
                            text = "כניסה באמצעות מייל וסיסמה",
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                // The email and password fields show in full mode, or in selected mode while the
                // submitted method is EMAIL_PASSWORD. An effect that forces EMAIL_PASSWORD
                // therefore reveals them.
                if (!showMethodHeader || loginMethod.value == LoginMethod.EMAIL_PASSWORD) {
                    Spacer(modifier = Modifier.height(16.dp))
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        OutlinedTextField(
                            value = emailState.value,
                            onValueChange = {
                                emailState.value = it
                                loginMethod.value = LoginMethod.EMAIL_PASSWORD
                            },
                            label = { Text("מייל") },
                            singleLine = true,
                            enabled = !isLoading.value,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        OutlinedTextField(
                            value = passwordState.value,
                            onValueChange = {
                                if (!passwordAutoFilledLocked.value) {
                                    passwordState.value = it
                                    loginMethod.value = LoginMethod.EMAIL_PASSWORD
                                }
                            },
                            label = { Text("סיסמה") },
                            singleLine = true,
                            enabled = !isLoading.value,
                            visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }

                // PHONE NUMBER VERIFICATION FIELDS
                if (!reenrollmentLocked.value && (!showMethodHeader || loginMethod.value == LoginMethod.PHONE_NUMBER)) {
                    // This block is skipped while locked, so the phone field is hidden under a
                    // lock in every mode.
                    Spacer(modifier = Modifier.height(16.dp))
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        OutlinedTextField(
                            value = phoneNumberState.value,
                            onValueChange = {
                                phoneNumberState.value = it
                                loginMethod.value = LoginMethod.PHONE_NUMBER
                            },
                            label = { Text("מספר טלפון") },
                            singleLine = true,
                            enabled = phoneLoginAllowed && !isLoading.value,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    if (showMethodHeader && !phoneLoginAllowed) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = "לא ניתן להיכנס באמצעות מספר הטלפון מהמכשיר הזה. יש לחזור ולבחור כניסה באמצעות מייל וסיסמה.",
                            modifier = Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.error,
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                // In selected biometric mode, only this status line and the Continue button show;
                // the text and color follow biometricLoginAllowed.
                if (showMethodHeader && loginMethod.value == LoginMethod.BIOMETRIC) {
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = if (biometricLoginAllowed.value) {
                            "הזיהוי הביומטרי פעיל ומוכן לשימוש במכשיר זה"
                        } else {
                            "כניסה ביומטרית אינה זמינה כרגע במכשיר זה"
                        },
                        modifier = Modifier.fillMaxWidth(),
                        color = if (biometricLoginAllowed.value) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.error
                        },
                        textAlign = TextAlign.Center,
                    )
                }

                // The remember-me checkbox follows the submitted method, so it disappears once the
                // phone field has been typed into.
                if (loginMethod.value == LoginMethod.EMAIL_PASSWORD) {
                    Spacer(modifier = Modifier.height(8.dp))
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(
                                checked = rememberMe.value,
                                onCheckedChange = { rememberMe.value = it },
                                enabled = !isLoading.value,
                            )
                            Text("זכור אותי")
                        }
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                if (!showReenrollmentForm.value) {
                    // The button only passes the screen's states and callbacks in;
                    // LoginScreenClickAction reads and writes them.
                    Button(
                        onClick = LoginScreenClickAction(
                            context = context,
                            phoneLoginAllowed = phoneLoginAllowed,
                            simplifiedEntry = showMethodHeader,
                            errorMessage = errorMessage,
                            showReenrollmentForm = showReenrollmentForm,
                            phoneLoginVerificationMessage = phoneLoginVerificationMessage,
                            reenrollmentLocked = reenrollmentLocked,
                            loginMethod = loginMethod,
                            phoneLoginSuccessDialogVisible = phoneLoginSuccessDialogVisible,
                            pendingPhoneLoginCompletion = pendingPhoneLoginCompletion,
                            dialogTitle = dialogTitle,
                            rememberMe = rememberMe,
                            onNewDeviceActionRequired = onNewDeviceActionRequired,
                            pendingReenrollmentEntryContext = pendingReenrollmentEntryContext,
                            biometricActivity = activity,
                            isLoading = isLoading,
                            onLoginSuccess = onLoginSuccess,
                            phoneLoginNumber = phoneNumberState,
                            username = emailState,
                            pendingEmailVerificationEmail = pendingEmailVerificationEmail,
                            pendingEmailVerificationResendToken = pendingEmailVerificationResendToken,
                            passwordAutoFilledLocked = passwordAutoFilledLocked,
                            password = passwordState,
                            passwordVisible = passwordVisible,
                            pendingEmailVerificationResendAfterDialog = pendingEmailVerificationResendAfterDialog,
                            pendingUnknownDeviceIncidentToken = pendingUnknownDeviceIncidentToken,
                            pendingUnknownDevicePreferredAction = pendingUnknownDevicePreferredAction,
                            pendingGenericPreferredDeviceAction = pendingGenericPreferredDeviceAction,
                            biometricLoginAllowed = biometricLoginAllowed,
                            pendingBiometricEnrollmentContinuation = pendingBiometricEnrollmentContinuation,
                            pendingMandatoryPasswordChangeToken = pendingMandatoryPasswordChangeToken,
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isLoading.value
                    ) {
                        Text("המשך")
                    }
                }
            }

            // The forgot-password link shows under the same rule as the email fields and is also
            // hidden under a lock.
            if (!showReenrollmentForm.value && !reenrollmentLocked.value &&
                (!showMethodHeader || loginMethod.value == LoginMethod.EMAIL_PASSWORD)
            ) {
                Spacer(modifier = Modifier.height(8.dp))
                TextButton(
                    onClick = onForgotPassword,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isLoading.value
                ) {
                    Text("שכחתי סיסמה")
                }
            }
        }
    }

    // The phone waiting dialog has no dismiss action and a confirm button that does nothing. It
    // closes only when the flow clears isLoading, clears the message, or moves off the phone
    // method.
    if (loginMethod.value == LoginMethod.PHONE_NUMBER && isLoading.value && phoneLoginVerificationMessage.value.isNotBlank()) {
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            AlertDialog(
                onDismissRequest = { },
                confirmButton = {
                    TextButton(onClick = {}) {
                        Text("אישור")
                    }
                },
                title = {
                    Text("כניסה באמצעות מספר טלפון")
                },
                text = {
                    Text(
                        text = phoneLoginVerificationMessage.value,
                        style = LocalTextStyle.current.copy(textAlign = TextAlign.Center),
                    )
                },
            )
        }
    }

    // isLoading stays true while this dialog is open and is cleared only on confirm, so the form
    // stays disabled until then.
    if (phoneLoginSuccessDialogVisible.value) {
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            AlertDialog(
                onDismissRequest = { },
                confirmButton = {
                    TextButton(
                        onClick = {
                            // The verified login is committed only now, on the user's confirmation.
                            pendingPhoneLoginCompletion.value?.let { completion ->
                                commitPhoneLoginCompletion(context, completion, rememberMe.value)
                            }
                            pendingPhoneLoginCompletion.value = null
                            phoneLoginSuccessDialogVisible.value = false
                            isLoading.value = false
                            onLoginSuccess()
                        },
                    ) {
                        Text("המשך")
                    }
                },
                title = {
                    Text("כניסה באמצעות מספר טלפון")
                },
                text = {
                    Text(
                        text = "הכניסה בוצעה בהצלחה",
                        style = LocalTextStyle.current.copy(textAlign = TextAlign.Center),
                    )
                },
            )
        }
    }

    // The re-enrollment dialog cannot be dismissed. Confirm clears the state before calling
    // onNewDeviceActionRequired, so the dialog does not show again on the next recomposition.
    pendingReenrollmentEntryContext.value?.let { entryContext ->
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            AlertDialog(
                onDismissRequest = {
                    // keep dialog until user confirms
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            pendingReenrollmentEntryContext.value = null
                            onNewDeviceActionRequired(entryContext)
                        }
                    ) {
                        Text("המשך")
                    }
                },
                title = {
                    Text("הוספת מכשיר חדש")
                },
                text = {
                    Text("ממשיכים את בקשת עדכון נתוני הטלפון הפעילה.")
                },
            )
        }
    }

    // Any non-null errorMessage opens this dialog under the current dialogTitle; setting the
    // message to null closes it.
    errorMessage.value?.let { message ->
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            AlertDialog(
                onDismissRequest = {
                    // keep dialog until user confirms
                },
                // One tap resolves at most one follow-up: biometric continuation, mandatory
                // password change, or resending the verification mail.
                confirmButton = { LoginScreenPasswordChangeRow(
                    onPasswordChangeRequired = onPasswordChangeRequired,
                    pendingBiometricEnrollmentContinuation = pendingBiometricEnrollmentContinuation,
                    errorMessage = errorMessage,
                    dialogTitle = dialogTitle,
                    pendingMandatoryPasswordChangeToken = pendingMandatoryPasswordChangeToken,
                    pendingEmailVerificationResendAfterDialog = pendingEmailVerificationResendAfterDialog,
                    pendingEmailVerificationResendToken = pendingEmailVerificationResendToken,
                    pendingEmailVerificationEmail = pendingEmailVerificationEmail,
                    isLoading = isLoading,
                    context = context,
                )() },
                title = {
                    Text(dialogTitle.value)
                },
                text = {
                    Text(
                        text = message,
                        // Force multi-line wrapping so long texts don't get clipped
                        maxLines = Int.MAX_VALUE,
                        softWrap = true,
                        style = LocalTextStyle.current.copy(textAlign = TextAlign.Center)
                    )
                },
            )
        }
    }
}

/**
 * Biometric login for the last saved email. It checks the activity, enrollment, hardware and key,
 * and shows a fixed dialog if any check fails. Otherwise it requests a challenge, signs it behind
 * the biometric prompt, and sends the signature for verification. The IO coroutine returns every
 * result to the main thread through applyChallengeResponse, applyVerifyResponse or
 * applyVerifyError, and those clear isLoading.
 */
internal fun startBiometricLogin(
    activity: FragmentActivity?,
    context: Context,
    dialogTitle: MutableState<String>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    onLoginSuccess: () -> Unit,
    rememberMe: MutableState<Boolean>
) {
    // The email comes from the saved last login, not from the email field, so whatever is typed
    // into the field plays no part here.
    val email = SessionManager.getLastLoginEmail(context).trim().lowercase()

    if (activity == null || email.isBlank() || !BiometricLoginManager.isEnrollmentActive(context, email)) {
        dialogTitle.value = "כניסה ביומטרית"
        errorMessage.value = "כניסה ביומטרית אינה זמינה במכשיר זה"
        return
    }

    // An exception from either check counts as "not available" instead of propagating.
    val canUseBiometrics = runCatching {
        BiometricLoginManager.isBiometricAvailable(activity) && BiometricLoginManager.hasKey()
    }.getOrDefault(false)

    if (!canUseBiometrics) {
        dialogTitle.value = "כניסה ביומטרית"
        errorMessage.value = "כניסה ביומטרית אינה זמינה במכשיר זה"
        return
    }

    isLoading.value = true
    // The previous error is cleared, so its dialog does not stay over the biometric prompt.
    errorMessage.value = null

    CoroutineScope(Dispatchers.IO).launch {
        try {
            val apiService = ApiClient.getApiService(context)
            val challengeResponse = apiService.createBiometricLoginChallenge(
                BiometricChallengeRequest(email = email)
            )

            val challengeBody = challengeResponse.body()
            val challenge = challengeBody?.challenge.orEmpty()
            val challengeToken = challengeBody?.challenge_token.orEmpty()

            // A failed status, a missing body, success == false, or a blank challenge or token all
            // take this path. A 404 also clears the local enrollment flag, so hasSavedBiometric is
            // false on the next composition.
            if (!challengeResponse.isSuccessful || challengeBody == null || !challengeBody.success || challenge.isBlank() || challengeToken.isBlank()) {
                // The server no longer knows this enrollment
                if (challengeResponse.code() == 404) {
                    BiometricLoginManager.clearEnrollmentActive(context)
                }
                withContext(Dispatchers.Main) {
                    applyChallengeResponse(
                        challengeBody = challengeBody,
                        dialogTitle = dialogTitle,
                        errorMessage = errorMessage,
                        isLoading = isLoading,
                    )
                }
                return@launch
            }

            // The signed bytes are the UTF-8 encoding of the challenge string; the separate
            // challenge token goes back with the signature so the server can pair them.
            val signature = BiometricLoginManager.authenticateAndSign(activity, challenge.toByteArray(Charsets.UTF_8))

            val verifyResponse = apiService.verifyBiometricLogin(
                BiometricVerifyRequest(
                    email = email,
                    challenge_token = challengeToken,
                    signature = signature,
                )
            )

            withContext(Dispatchers.Main) {
                applyVerifyResponse(
                    verifyResponse = verifyResponse,
                    verifyBody = verifyResponse.body(),
                    context = context,
                    email = email,
                    onLoginSuccess = onLoginSuccess,
                    rememberMe = rememberMe,
                    dialogTitle = dialogTitle,
                    errorMessage = errorMessage,
                    isLoading = isLoading,
                )
            }
        } catch (e: Exception) {
            // Any exception, from the network, signing or the prompt, is shown on the main thread
            // through applyVerifyError.
            withContext(Dispatchers.Main) {
                applyVerifyError(e, dialogTitle, errorMessage, isLoading)
            }
        }
    }
}

/**
 * Restore re-enrollment entries are kept in local state; all other entries are
 * handed to the caller.
 */
internal fun openDeviceActionEntry(
    onNewDeviceActionRequired: (DeviceAdditionEntryContext) -> Unit,
    pendingReenrollmentEntryContext: MutableState<DeviceAdditionEntryContext?>,
    context: DeviceAdditionEntryContext,
) {
    if (context.restoreReenrollment) {
        // A restore entry waits in the dialog at 875, and only that dialog's confirm passes it on
        // to onNewDeviceActionRequired.
        pendingReenrollmentEntryContext.value = context
    } else {
        onNewDeviceActionRequired(context)
    }
}

internal fun markReenrollmentLocked(
    context: Context,
    reenrollmentLocked: MutableState<Boolean>,
    loginMethod: MutableState<LoginMethod>,
    phoneLoginVerificationMessage: MutableState<String>,
    phoneLoginSuccessDialogVisible: MutableState<Boolean>,
    pendingPhoneLoginCompletion: MutableState<PendingPhoneLoginCompletion?>,
    requestId: String? = null,
) {
    // The lock is persisted before the screen state changes, so the flag read at 261 brings it
    // back after a restart. A blank request id is stored as null.
    RestoreReenrollmentManager.markDeviceReenrollmentLocked(
        context = context,
        requestId = requestId?.trim()?.takeIf { it.isNotBlank() },
    )
    // Locking forces the screen back to email/password and clears the phone verification message
    // and any half-finished phone login, so no earlier attempt carries past the lock.
    reenrollmentLocked.value = true
    loginMethod.value = LoginMethod.EMAIL_PASSWORD
    phoneLoginVerificationMessage.value = ""
    phoneLoginSuccessDialogVisible.value = false
    pendingPhoneLoginCompletion.value = null
}

/**
 * Locks the device, then either shows a message (no request id) or logs out and queues a restore
 * re-enrollment entry. Callers pass a server message as approvalMessage; blank text falls back to
 * fixed wording in both branches.
 */
internal fun routeDurableReenrollmentLock(
    context: Context,
    reenrollmentLocked: MutableState<Boolean>,
    loginMethod: MutableState<LoginMethod>,
    phoneLoginVerificationMessage: MutableState<String>,
    phoneLoginSuccessDialogVisible: MutableState<Boolean>,
    pendingPhoneLoginCompletion: MutableState<PendingPhoneLoginCompletion?>,
    dialogTitle: MutableState<String>,
    errorMessage: MutableState<String?>,
    rememberMe: MutableState<Boolean>,
    onNewDeviceActionRequired: (DeviceAdditionEntryContext) -> Unit,
    pendingReenrollmentEntryContext: MutableState<DeviceAdditionEntryContext?>,
    requestId: String?,
    approvalMessage: String?,
    email: String? = null,
    replacementDeviceToken: String? = null,
    replacementDeviceId: String? = null,
) {
    // Despite its name, this holds the trimmed request id, or "" when none was given.
    val safeRecoveryAccessToken = requestId?.trim().orEmpty()
    markReenrollmentLocked(
        context = context,
        reenrollmentLocked = reenrollmentLocked,
        loginMethod = loginMethod,
        phoneLoginVerificationMessage = phoneLoginVerificationMessage,
        phoneLoginSuccessDialogVisible = phoneLoginSuccessDialogVisible,
        pendingPhoneLoginCompletion = pendingPhoneLoginCompletion,
        requestId = safeRecoveryAccessToken,
    )
    // Without a request id the device stays locked and the user is sent back to email and
    // password; the session is kept and no re-enrollment entry is opened.
    if (safeRecoveryAccessToken.isBlank()) {
        dialogTitle.value = "נדרש עדכון נתוני הטלפון"
        errorMessage.value =
            approvalMessage?.trim()?.takeIf { it.isNotBlank() }
                ?: "נדרש להשלים עדכון מאובטח של נתוני הטלפון. כדי להתחיל יש להזדהות באמצעות המייל והסיסמה."
        return
    }

    // Only once a request id exists is the current session dropped. init comes first so that
    // logout runs against an initialized repository.
    AuthRepository.init(context)
    AuthRepository.logout(context)
    val safeLockMessage =
        approvalMessage?.trim()?.takeIf { it.isNotBlank() }
            ?: "יש להשלים את עדכון נתוני הטלפון לפני כל פעולה אחרת."
    val safeReplacementDeviceToken = replacementDeviceToken?.trim().orEmpty()
    val safeReplacementDeviceId = replacementDeviceId?.trim().orEmpty()
    // The replacement fields are trimmed, and blank or null values become "". The email is also
    // lower-cased.
    val safeReplacementEmail = email?.trim()?.lowercase().orEmpty()
    // A non-blank request id always reaches here, so the context built below has
    // restoreReenrollment = true and openDeviceActionEntry keeps it in local state rather than
    // handing it to the caller.
    openDeviceActionEntry(
        onNewDeviceActionRequired = onNewDeviceActionRequired,
        pendingReenrollmentEntryContext = pendingReenrollmentEntryContext,
        context = DeviceAdditionEntryContext(
            safeLockMessage,
            safeReplacementDeviceToken,
            safeReplacementDeviceId,
            safeReplacementEmail,
            "",
            0,
            listOf(
                DeviceActionOptionDto(
                    "REENROLL_EXISTING_DEVICE",
                    "עדכון נתוני הטלפון",
                )
            ),
            rememberMe.value,
            "REENROLL_EXISTING_DEVICE",
            restoreReenrollment = true,
        ),
    )
}

/**
 * Wipes the entire incident preference file, not just its keys, and then clears the matching
 * screen state. This keeps the effect at 440 from restoring the incident on the next visit.
 */
internal fun clearUnknownDeviceIncidentLoginState(
    context: Context,
    pendingUnknownDeviceIncidentToken: MutableState<String?>,
    pendingUnknownDevicePreferredAction: MutableState<String?>
) {
    context
        .getSharedPreferences("verifro_unknown_device_phone_incident", Context.MODE_PRIVATE)
        .edit()
        .clear()
        .apply()

    pendingUnknownDeviceIncidentToken.value = null
    pendingUnknownDevicePreferredAction.value = null
}

/**
 * Same pattern for the generic preferred action: the whole file is cleared, then the in-memory
 * value.
 */
internal fun clearGenericPreferredDeviceAction(
    context: Context,
    pendingGenericPreferredDeviceAction: MutableState<String?>
) {
    context
        .getSharedPreferences("verifro_preferred_device_action", Context.MODE_PRIVATE)
        .edit()
        .clear()
        .apply()

    pendingGenericPreferredDeviceAction.value = null
}

/**
 * Returns a copy with the selection collapsed to the end of the text; the text and composition are
 * unchanged.
 */
internal fun keepCursorAtEnd(value: TextFieldValue): TextFieldValue {
    return value.copy(
        selection = TextRange(value.text.length)
    )
}

/**
 * Decides whether a response means re-enrollment is required. An exact known code counts only with
 * 409 or 423: REENROLLMENT_LOCKED with HTTP 500 gives false. Without such a code, any other status
 * gives false. For 409 or 423, the raw body is scanned; for example, a body with
 * "code":"re_enrollment_required", or with "reenrollment_required": true, returns true because
 * case is ignored.
 */
internal fun isReenrollmentRequiredResponse(
    httpCode: Int?,
    errorCode: String?,
    rawBody: String?
): Boolean {
    // The explicit code is trimmed and upper-cased, then compared for exact equality; a longer
    // code containing one of these names does not match here.
    val normalizedCode = errorCode.orEmpty().trim().uppercase(Locale.US)

    if (
        normalizedCode == "REENROLLMENT_LOCKED" ||
        normalizedCode == "DEVICE_REENROLLMENT_REQUIRED" ||
        normalizedCode == "RESTORE_REENROLLMENT_REQUIRED" ||
        normalizedCode == "RE_ENROLLMENT_REQUIRED"
    ) {
        return httpCode == 409 || httpCode == 423
    }

    if (httpCode != 409 && httpCode != 423) {
        return false
    }

    val text = rawBody.orEmpty()

    // Fall back to scanning the raw response body for a re-enrollment code or flag
    return Regex(
        """\"code\"\s*:\s*\"(?:REENROLLMENT_LOCKED|DEVICE_REENROLLMENT_REQUIRED|RE_ENROLLMENT_REQUIRED|RESTORE_REENROLLMENT_REQUIRED)\"""",
        RegexOption.IGNORE_CASE
    ).containsMatchIn(text) ||
            Regex(
                """\"(?:reenrollment_locked|reenrollment_required)\"\s*:\s*true""",
                RegexOption.IGNORE_CASE
            ).containsMatchIn(text)
}

/**
 * Reads the "actions" array as code/label pairs in their original order. Non-object items, or
 * items with a blank code or label after trimming, are skipped; duplicates are kept. A null object
 * or a missing array gives an empty list.
 */
internal fun parseDeviceActionOptions(
    json: JSONObject?
): List<DeviceActionOptionDto> {
    val array: JSONArray = json?.optJSONArray("actions") ?: return emptyList()
    val result = mutableListOf<DeviceActionOptionDto>()

    for (index in 0 until array.length()) {
        val item = array.optJSONObject(index) ?: continue
        val code = item.optString("code").trim()
        val label = item.optString("label").trim()

        if (code.isNotBlank() && label.isNotBlank()) {
            result.add(
                DeviceActionOptionDto(
                    code = code,
                    label = label
                )
            )
        }
    }

    return result
}

/**
 * Reads a string array under key, trimming each item and dropping blanks and repeats while keeping
 * first-seen order. For example, [" a", "", "a", "b"] gives ["a", "b"]. optString turns non-string
 * items into their text form.
 */
internal fun parseStringList(
    json: JSONObject?,
    key: String
): List<String> {
    val array: JSONArray = json?.optJSONArray(key) ?: return emptyList()
    val result = mutableListOf<String>()

    for (index in 0 until array.length()) {
        val value = array.optString(index).trim()
        if (value.isNotBlank() && value !in result) {
            result.add(value)
        }
    }

    return result
}

/**
 * The inactive check runs first, so a code of USER_INACTIVE wins even with HTTP 404. The not-found
 * branch matches any 404, several codes, and any message containing both EMAIL and NOT anywhere,
 * such as one about an email that is not verified. Otherwise the backend message is shown as sent,
 * with a fixed fallback when it is blank.
 */
internal fun loginErrorMessage(code: String?, backendMessage: String?, httpStatusCode: Int? = null): String {
    val normalizedCode = (code ?: "").uppercase()
    val normalizedMessage = (backendMessage ?: "").uppercase()

    val isUserInactive =
        (httpStatusCode == 403 && normalizedCode.contains("USER_INACTIVE")) ||
                normalizedCode.contains("USER_INACTIVE") ||
                normalizedCode.contains("INACTIVE") ||
                normalizedMessage.contains("USER_INACTIVE") ||
                normalizedMessage.contains("INACTIVE") ||
                (normalizedMessage.contains("משתמש") && normalizedMessage.contains("לא פעיל"))

    val isUserNotFound =
        (httpStatusCode == 404) ||
                normalizedCode.contains("USER_NOT_FOUND") ||
                normalizedCode.contains("EMAIL_NOT_FOUND") ||
                normalizedCode.contains("EMAIL_NOT_EXISTS") ||
                normalizedCode.contains("EMAIL_DOES_NOT_EXIST") ||
                normalizedCode.contains("INVALID_CREDENTIALS") ||
                normalizedCode.contains("INVALID_LOGIN") ||
                normalizedMessage.contains("USER_NOT_FOUND") ||
                normalizedMessage.contains("EMAIL_NOT_FOUND") ||
                normalizedMessage.contains("USER NOT FOUND") ||
                (normalizedMessage.contains("EMAIL") && normalizedMessage.contains("NOT")) ||
                normalizedMessage.contains("INVALID CREDENTIALS") ||
                normalizedMessage.contains("INVALID_CREDENTIALS")

    return when {
        isUserInactive ->
            "המשתמש אינו פעיל. לא ניתן להתחבר למערכת."

        isUserNotFound ->
            "כתובת המייל או הסיסמה אינם נכונים. נסה שנית"

        backendMessage.isNullOrBlank() ->
            "שגיאת התחברות"

        else ->
            backendMessage
    }
}

internal fun showEmailNotVerifiedDialog(
    context: Context,
    loginMethod: MutableState<LoginMethod>,
    username: MutableState<TextFieldValue>,
    pendingEmailVerificationEmail: MutableState<String?>,
    pendingEmailVerificationResendToken: MutableState<String?>,
    passwordAutoFilledLocked: MutableState<Boolean>,
    password: MutableState<TextFieldValue>,
    passwordVisible: MutableState<Boolean>,
    pendingEmailVerificationResendAfterDialog: MutableState<Boolean>,
    dialogTitle: MutableState<String>,
    errorMessage: MutableState<String?>,
    email: String?,
    emailVerificationResendToken: String?
) {
    // The email is the explicit argument when given, otherwise the typed email, but only in email
    // mode; in phone or biometric mode with no argument there is none.
    val safeEmail = when {
        !email.isNullOrBlank() -> {
            email.trim().lowercase()
        }

        loginMethod.value == LoginMethod.EMAIL_PASSWORD -> {
            username.value.text.trim().lowercase().takeIf { it.isNotBlank() }
        }

        else -> {
            null
        }
    }

    pendingEmailVerificationEmail.value = safeEmail
    // A blank resend token is stored as null, and the confirm row reads that value.
    pendingEmailVerificationResendToken.value = emailVerificationResendToken?.trim()?.takeIf { it.isNotBlank() }

    // With a known email, it becomes the saved last login and replaces the field text, cursor at
    // the end.
    if (!safeEmail.isNullOrBlank()) {
        SessionManager.saveLastLoginEmail(context, safeEmail)
        username.value = TextFieldValue(safeEmail, TextRange(safeEmail.length))
    }

    // The typed password is cleared unless it was filled in (and locked) by the app.
    if (!passwordAutoFilledLocked.value) {
        password.value = TextFieldValue("", TextRange(0))
    }

    passwordVisible.value = false
    // The dialog's OK then asks for a new verification mail (LoginScreenPasswordChangeRow).
    pendingEmailVerificationResendAfterDialog.value = true
    dialogTitle.value = "כתובת המייל אינה מאומתת"
    errorMessage.value =
        "כתובת המייל טרם אומתה. לחץ על \u201eאישור\u201d לקבלת מייל אימות. לא ניתן להתחבר לפני האימות"
}

// Builds the text of the unknown-device incident entry message from its cleaned parts.
internal fun buildUnknownDeviceIncidentEntryMessage(
    title: String?,
    incidentPhoneNumber: String?,
    phoneRole: String?,
    expectedDeviceDescription: String?,
    fallbackMessage: String?
): String {
    // A blank or "null" title falls back to the fixed incident heading.
    val cleanTitle = (cleanUnknownDeviceIncidentText(title) ?: "זוהה שימוש במספר ממכשיר לא מוכר")
    val cleanPhone = cleanUnknownDeviceIncidentText(incidentPhoneNumber)
    val phoneRoleLabel =
        unknownDeviceIncidentPhoneRoleLabel(phoneRole)
    val cleanExpectedDeviceDescription = cleanUnknownDeviceIncidentText(expectedDeviceDescription)
    val cleanFallbackMessage = cleanUnknownDeviceIncidentText(fallbackMessage)

    return buildString {
        append(cleanTitle)
        // The phone line uses formatPhoneForLoginDisplay, so an Israeli mobile number in +972 form
        // appears in local 05 form.
        if (cleanPhone != null) {
            append("\n\nמספר הטלפון: ")
            append(
                formatPhoneForLoginDisplay(
                    phone = cleanPhone
                )
            )
        }
        phoneRoleLabel?.let { label ->
            append("\nסוג המספר: ")
            append(label)
        }
        cleanExpectedDeviceDescription?.let { deviceDescription ->
            append("\nהמכשיר שאליו המספר משויך: ")
            append(deviceDescription)
        }
        append("\n\nהמכשיר שממנו בוצעה השיחה אינו מוכר ואינו מאושר בחשבון וריפרו")
        append("\nעד להשלמת תהליך מאובטח, שיחות ממנו עשויות להיות מסומנות באדום כחשד לשימוש בלתי מורשה או להתחזות.")
        // The fallback text is appended only when it does not already contain the title, ignoring
        // case, so the title is not repeated.
        if (
            cleanFallbackMessage != null &&
            !cleanFallbackMessage.contains(cleanTitle, ignoreCase = true)
        ) {
            append("\n\n")
            append(cleanFallbackMessage)
        }
        // The closing question ends with U+200F, the right-to-left mark, so the trailing
        // punctuation lays out correctly in right-to-left text.
        append("\n\nמה ברצונך לעשות?\u200f")
    }
}

// State accessors used by the login composables and the biometric enrollment flow
// that runs after a verified login.

private fun isReenrollmentLocked(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setReenrollmentLocked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLoginInProgress(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLoginInProgress(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isRememberMe(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun isRecoveryVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun getDeviceAdditionContext(state: MutableState<DeviceAdditionEntryContext?>): DeviceAdditionEntryContext? {
    return state.value
}

private fun setBiometricLoginAllowed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isBiometricLoginAllowed(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun getPendingBiometricEnrollmentContinuation(state: MutableState<(() -> Unit)?>): (() -> Unit)? {
    return state.value
}

/**
 * Enrolls biometric login after a verified login and returns true only when the server accepts a
 * new enrollment. An enrollment that is already active and has a stored key just recomputes
 * biometricLoginAllowed (0 is BIOMETRIC_SUCCESS) and returns false. An active flag without a key
 * falls through and enrolls again.
 */
private suspend fun enrollBiometricAfterVerifiedLogin(
    activity: FragmentActivity?,
    context: Context,
    reenrollmentLocked: MutableState<Boolean>,
    biometricLoginAllowed: MutableState<Boolean>,
    emailForBiometric: String
): Boolean {
    val normalizedEmail = emailForBiometric.trim().lowercase()
    val emailPresentForLog = normalizedEmail.isNotBlank()
    Log.d("BIOMETRIC_LOGIN", "Enrollment check started emailPresent=$emailPresentForLog")
    // With no activity or a blank email, nothing is written; the function only returns false.
    if (activity == null || normalizedEmail.isBlank()) {
        Log.i("BIOMETRIC_LOGIN", "Enrollment skipped: activity/email unavailable")
        return false
    }

    if (BiometricLoginManager.isEnrollmentActive(context, normalizedEmail)) {
        val hasStoredKey = runCatching { BiometricLoginManager.hasKey() }.getOrDefault(false)
        if (hasStoredKey) {
            val strongAuthResult = BiometricLoginManager.biometricStrongAuthResult(activity)
            setBiometricLoginAllowed(
                biometricLoginAllowed,
                !isReenrollmentLocked(reenrollmentLocked) && strongAuthResult == 0
            )
            Log.d(
                "BIOMETRIC_LOGIN",
                "Enrollment already active: reenrollmentLocked=${isReenrollmentLocked(reenrollmentLocked)} " +
                    "strongAuthResult=$strongAuthResult biometricLoginAllowed=${isBiometricLoginAllowed(biometricLoginAllowed)}"
            )
            return false
        }
    }

    val biometricAvailable = BiometricLoginManager.isBiometricAvailable(activity)

    // When strong biometrics are unavailable, enrollment stops here without touching the
    // enrollment flag or biometricLoginAllowed.
    if (!biometricAvailable) {
        Log.i("BIOMETRIC_LOGIN", "Enrollment skipped: BIOMETRIC_STRONG unavailable")
        return false
    }

    return try {
        Log.d("BIOMETRIC_LOGIN", "Creating/reading biometric Keystore key")
        // The key pair is created or reused first, and its public key is sent as PEM.
        BiometricLoginManager.ensureKeyPair()
        val response = ApiClient.getApiService(context).enrollBiometricLogin(
            BiometricEnrollRequest(BiometricLoginManager.publicKeyPem())
        )
        val body = response.body()
        Log.d("BIOMETRIC_LOGIN", "Enrollment HTTP=${response.code()} success=${body?.success} code=${body?.code} message=${body?.message}")
        // On acceptance, the email is marked enrolled and biometric login is allowed only if not
        // locked, the key exists, and the hardware is available.
        if (response.isSuccessful && body?.success == true) {
            BiometricLoginManager.markEnrollmentActive(context, normalizedEmail)
            setBiometricLoginAllowed(biometricLoginAllowed, !isReenrollmentLocked(reenrollmentLocked) && BiometricLoginManager.hasKey() && BiometricLoginManager.isBiometricAvailable(activity))
            Log.d("BIOMETRIC_LOGIN", "Enrollment completed successfully")
            true
        } else {
            // A rejection and an exception both clear the local enrollment flag and disable
            // biometric login, so the screen stops offering it.
            BiometricLoginManager.clearEnrollmentActive(context)
            setBiometricLoginAllowed(biometricLoginAllowed, false)
            Log.w("BIOMETRIC_LOGIN", "Enrollment rejected by server")
            false
        }
    } catch (ex: Exception) {
        BiometricLoginManager.clearEnrollmentActive(context)
        setBiometricLoginAllowed(biometricLoginAllowed, false)
        Log.e("BIOMETRIC_LOGIN", "Biometric enrollment failed", ex)
        false
    }
}

/**
 * Runs enrollment on the IO dispatcher, then decides whether to show the one-time activation
 * notice. The notice shows when the email is newly enrolled or already active and the notice has
 * not yet been shown for it; for example, false, true, false gives true. The decision and
 * onContinue go to the main-thread overload of the same name.
 */
internal fun continueAfterBiometricEnrollment(
    context: Context,
    activity: FragmentActivity?,
    reenrollmentLocked: MutableState<Boolean>,
    biometricLoginAllowed: MutableState<Boolean>,
    pendingBiometricEnrollmentContinuation: MutableState<(() -> Unit)?>,
    dialogTitle: MutableState<String>,
    errorMessage: MutableState<String?>,
    usernameOrEmail: String,
    onContinue: () -> Unit
) {
    CoroutineScope(Dispatchers.IO).launch {
        val normalizedEmail = usernameOrEmail.trim().lowercase()
        val newlyEnrolled = enrollBiometricAfterVerifiedLogin(
            activity = activity,
            context = context,
            reenrollmentLocked = reenrollmentLocked,
            biometricLoginAllowed = biometricLoginAllowed,
            emailForBiometric = normalizedEmail
        )
        val biometricActive = normalizedEmail.isNotBlank() &&
            BiometricLoginManager.isEnrollmentActive(context, normalizedEmail)
        val alreadyShown = normalizedEmail.isNotBlank() &&
            BiometricLoginManager.isActivationNoticeShown(context, normalizedEmail)
        val shouldShowActivationNotice = (newlyEnrolled || biometricActive) && !alreadyShown
        Log.d(
            "BIOMETRIC_LOGIN",
            "Activation notice decision: newlyEnrolled=$newlyEnrolled enrollmentActive=$biometricActive " +
                "activationNoticeShown=$alreadyShown show=$shouldShowActivationNotice"
        )
        withContext(Dispatchers.Main) {
            continueAfterBiometricEnrollment(
                shouldShowActivationNotice = shouldShowActivationNotice,
                onContinue = onContinue,
                context = context,
                cleanEmail = normalizedEmail,
                pendingBiometricEnrollmentContinuation = pendingBiometricEnrollmentContinuation,
                dialogTitle = dialogTitle,
                errorMessage = errorMessage
            )
        }
    }
}

/** Whether the server offers the device proof, and the signed challenge when it does. */
data class DeviceProofAttempt(val supported: Boolean, val credentials: DeviceProofCredentials?)

/**
 * token is the server's challenge token; signature is the string CryptoManager.signData returned
 * for the signature payload.
 */
data class DeviceProofCredentials(val token: String, val signature: String)

/** A verified phone login held until the user confirms the success dialog. */
data class PendingPhoneLoginCompletion(
    val authToken: String,
    val userId: String,
    val email: String,
    val deviceIdentityId: String,
    val verifiedPhoneNumber: String,
    val deviceKeyAlias: String,
    val requiresDeviceKeyProof: Boolean,
)

/** Saves the session a confirmed phone login holds: token, user id, e-mail and device identity. */
private fun commitPhoneLoginCompletion(context: Context, completion: PendingPhoneLoginCompletion, rememberMe: Boolean) {
    AuthRepository.init(context)
    /**
     * The auth token is saved under the remember-me choice made on the screen.
     */
    AuthRepository.saveToken(completion.authToken, rememberMe)
    SessionManager.saveUserId(context, completion.userId)
    /**
     * A blank email is skipped, so the last saved login email stays as it was.
     */
    if (completion.email.isNotBlank()) SessionManager.saveLastLoginEmail(context, completion.email)
    /**
     * The trusted device token is stored as null, and the identity fields come from the verified
     * phone login.
     */
    AuthRepository.saveTrustedDeviceIdentity(
        context = context,
        trustedDeviceIdentityId = completion.deviceIdentityId,
        trustedDeviceToken = null,
        registeredPhoneNumber = completion.verifiedPhoneNumber,
        keyAlias = completion.deviceKeyAlias,
        persistFlagsImmediately = true,
    )
}

/** The chosen method's line under the header of LoginScreen in selected-method mode. */
@Composable
fun LoginEntryMethodHeader(entryMethod: LoginEntryMethod) {
    // The text is fixed per method and colored with ChoiceBlue.
    Text(
        text = when (entryMethod) {
            LoginEntryMethod.PHONE_NUMBER -> "הזן את מספר הטלפון הרשום. תתקבל שיחת אימות קצרה, אין צורך לענות"
            LoginEntryMethod.BIOMETRIC -> "אשר את הכניסה בטביעת אצבע או בזיהוי פנים"
            LoginEntryMethod.EMAIL_PASSWORD -> "הזן את כתובת המייל והסיסמה"
        },
        modifier = Modifier.fillMaxWidth(),
        color = ChoiceBlue,
        textAlign = TextAlign.Center,
    )
}

/**
 * These setters only assign the value; LoginScreen reads the same states, so each call recomposes
 * any part of the screen that depends on them.
 */
internal fun setPhoneLoginVerificationMessage(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setIsLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setDialogTitle(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setErrorMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun setPhoneLoginSuccessDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Passing null drops a held phone login, so the success dialog's confirm has nothing left to
 * commit.
 */
internal fun setPendingPhoneLoginCompletion(
    pendingPhoneLoginCompletion: MutableState<PendingPhoneLoginCompletion?>,
    completion: PendingPhoneLoginCompletion?,
) {
    pendingPhoneLoginCompletion.value = completion
}
