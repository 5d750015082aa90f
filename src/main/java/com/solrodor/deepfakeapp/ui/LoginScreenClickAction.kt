/*
 * Handles a tap on the login button: it clears leftover messages, then sends the attempt down
 * exactly one route, which is resuming a pending device reenrollment, biometric login,
 * phone-number verification or email and password. It implements () -> Unit, so an instance can be
 * passed straight in as a click handler. All screen state lives in MutableState holders owned by
 * the caller. This class reads and writes those holders and hands the same ones to the route
 * helpers. The phone and email routes validate input synchronously, set isLoading, then run their
 * helper in a coroutine on the IO dispatcher.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import androidx.fragment.app.FragmentActivity
import com.solrodor.deepfakeapp.RestoreReenrollmentManager
import com.solrodor.deepfakeapp.deviceaddition.DeviceAdditionEntryContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class LoginScreenClickAction(
    private val context: Context,
    private val phoneLoginAllowed: Boolean,
    private val simplifiedEntry: Boolean,
    private val errorMessage: MutableState<String?>,
    private val showReenrollmentForm: MutableState<Boolean>,
    private val phoneLoginVerificationMessage: MutableState<String>,
    private val reenrollmentLocked: MutableState<Boolean>,
    private val loginMethod: MutableState<LoginMethod>,
    private val phoneLoginSuccessDialogVisible: MutableState<Boolean>,
    private val pendingPhoneLoginCompletion: MutableState<PendingPhoneLoginCompletion?>,
    private val dialogTitle: MutableState<String>,
    private val rememberMe: MutableState<Boolean>,
    private val onNewDeviceActionRequired: (DeviceAdditionEntryContext) -> Unit,
    private val pendingReenrollmentEntryContext: MutableState<DeviceAdditionEntryContext?>,
    private val biometricActivity: FragmentActivity?,
    private val isLoading: MutableState<Boolean>,
    private val onLoginSuccess: () -> Unit,
    private val phoneLoginNumber: MutableState<TextFieldValue>,
    private val username: MutableState<TextFieldValue>,
    private val pendingEmailVerificationEmail: MutableState<String?>,
    private val pendingEmailVerificationResendToken: MutableState<String?>,
    private val passwordAutoFilledLocked: MutableState<Boolean>,
    private val password: MutableState<TextFieldValue>,
    private val passwordVisible: MutableState<Boolean>,
    private val pendingEmailVerificationResendAfterDialog: MutableState<Boolean>,
    private val pendingUnknownDeviceIncidentToken: MutableState<String?>,
    private val pendingUnknownDevicePreferredAction: MutableState<String?>,
    private val pendingGenericPreferredDeviceAction: MutableState<String?>,
    private val biometricLoginAllowed: MutableState<Boolean>,
    private val pendingBiometricEnrollmentContinuation: MutableState<(() -> Unit)?>,
    private val pendingMandatoryPasswordChangeToken: MutableState<String?>,
) : () -> Unit {
    // Guard order matters: the durable reenrollment check runs before any method dispatch. The
    // lock-to-email override must come before the biometric and phone branches, so a locked screen
    // never takes those routes.
    override fun invoke() {
        // Outputs of a previous attempt are reset first, so an early validation return leaves only
        // the new error visible.
        errorMessage.value = null
        showReenrollmentForm.value = false
        phoneLoginVerificationMessage.value = ""

        // The pending request id comes from RestoreReenrollmentManager using the context, not from
        // screen state; null or blank counts as no pending request.
        val pendingDeviceRequestId = RestoreReenrollmentManager.pendingDeviceReenrollmentRequestId(context)
        // The tap is redirected to continue that request only when the screen is locked and a
        // request id exists. A lock without an id falls through to the email/password override
        // below.
        if (reenrollmentLocked.value && !pendingDeviceRequestId.isNullOrBlank()) {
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
                requestId = pendingDeviceRequestId,
                approvalMessage = "ממשיכים את בקשת עדכון נתוני הטלפון הפעילה.",
            )
            // Returning here skips input validation entirely; the username, password and phone
            // fields are not read on this path.
            return
        }

        if (reenrollmentLocked.value) {
            // While locked, whatever method was selected is replaced with email and password, so
            // the biometric and phone branches below are skipped.
            loginMethod.value = LoginMethod.EMAIL_PASSWORD
        }

        if (loginMethod.value == LoginMethod.BIOMETRIC) {
            // No input is validated for biometric login. biometricActivity may be null and is
            // passed through unchanged, and isLoading is not set here before the call.
            startBiometricLogin(
                activity = biometricActivity,
                context = context,
                dialogTitle = dialogTitle,
                errorMessage = errorMessage,
                isLoading = isLoading,
                onLoginSuccess = onLoginSuccess,
                rememberMe = rememberMe,
            )
            return
        }

        if (loginMethod.value == LoginMethod.PHONE_NUMBER) {
            if (!phoneLoginAllowed) {
                // In simplified entry the method stays on phone number; otherwise the screen
                // switches to email and password. In both cases any pending phone completion and
                // its dialog are cleared, and an explanatory title and error are set.
                if (!simplifiedEntry) {
                    loginMethod.value = LoginMethod.EMAIL_PASSWORD
                }
                pendingPhoneLoginCompletion.value = null
                phoneLoginSuccessDialogVisible.value = false
                phoneLoginVerificationMessage.value = ""
                dialogTitle.value = "נדרשת כניסה באמצעות מייל וסיסמה"
                errorMessage.value = "כניסה באמצעות מספר טלפון זמינה רק במכשיר שכבר רשום ומאושר בחשבון."
                return
            }

            val rawPhone = phoneLoginNumber.value.text.trim()
            // Normalization runs before the emptiness check, but the check uses the raw trimmed
            // text. A blank field therefore gets the required-field message rather than the
            // invalid-format one.
            val phone = normalizePhoneForLoginVerification(rawPhone)
            if (rawPhone.isEmpty()) {
                errorMessage.value = "מספר טלפון הוא שדה חובה"
                return
            }
            // Only the normalized form is matched: it must be +9725 followed by exactly eight
            // digits, thirteen characters in all. For example, +972521234567 passes, while an
            // extra digit, a space or a missing plus sign fails.
            if (!Regex("^\\+9725\\d{8}$").matches(phone)) {
                errorMessage.value = "מספר הטלפון אינו תקין"
                return
            }

            // A stored flag is removed from this preferences file before a new phone attempt, so a
            // value left by an earlier attempt is not carried into this one; apply writes
            // asynchronously.
            context.getSharedPreferences("verifro_navigation_state", Context.MODE_PRIVATE)
                .edit()
                .remove("open_personal_details_after_phone_login")
                .apply()
            // Previous phone success state is cleared and loading plus the verification message
            // are shown before the coroutine starts, so the screen reacts at once on tap.
            pendingPhoneLoginCompletion.value = null
            phoneLoginSuccessDialogVisible.value = false
            isLoading.value = true
            phoneLoginVerificationMessage.value = buildLoginPhoneVerificationMessage(phone)
            // A new scope is created for each tap and is not tied to the screen.
            // runLoginPhoneVerification gets the state holders and reports through them, and this
            // method does not reset isLoading after launching.
            CoroutineScope(Dispatchers.IO).launch {
                runLoginPhoneVerification(
                    normalizedPhone = phone,
                    context = context,
                    dialogTitle = dialogTitle,
                    errorMessage = errorMessage,
                    phoneLoginVerificationMessage = phoneLoginVerificationMessage,
                    isLoading = isLoading,
                    loginMethod = loginMethod,
                    username = username,
                    pendingEmailVerificationEmail = pendingEmailVerificationEmail,
                    pendingEmailVerificationResendToken = pendingEmailVerificationResendToken,
                    passwordAutoFilledLocked = passwordAutoFilledLocked,
                    password = password,
                    passwordVisible = passwordVisible,
                    pendingEmailVerificationResendAfterDialog = pendingEmailVerificationResendAfterDialog,
                    reenrollmentLocked = reenrollmentLocked,
                    phoneLoginSuccessDialogVisible = phoneLoginSuccessDialogVisible,
                    pendingPhoneLoginCompletion = pendingPhoneLoginCompletion,
                    rememberMe = rememberMe,
                    onNewDeviceActionRequired = onNewDeviceActionRequired,
                    pendingReenrollmentEntryContext = pendingReenrollmentEntryContext,
                )
            }
            // Returning right after launch means invoke finishes before verification completes.
            return
        }

        // The username is trimmed, but the password is used exactly as typed, so leading or
        // trailing spaces count as part of it.
        val usernameValue = username.value.text.trim()
        val passwordValue = password.value.text

        // Both-empty is checked first, so the user gets one combined message instead of only the
        // username error.
        if (usernameValue.isEmpty() && passwordValue.isEmpty()) {
            errorMessage.value = "יש להזין כתובת מייל וסיסמה"
            return
        }
        if (usernameValue.isEmpty()) {
            errorMessage.value = "כתובת מייל היא שדה חובה"
            return
        }
        if (passwordValue.isEmpty()) {
            errorMessage.value = "סיסמה היא שדה חובה"
            return
        }

        // isLoading is set before the launch. loginAttempt receives the credentials along with
        // every pending-state holder and callback, so its outcome reaches the screen only through
        // them.
        isLoading.value = true
        CoroutineScope(Dispatchers.IO).launch {
            loginAttempt(
                trimmedUsername = usernameValue,
                context = context,
                passwordText = passwordValue,
                pendingUnknownDeviceIncidentToken = pendingUnknownDeviceIncidentToken,
                reenrollmentLocked = reenrollmentLocked,
                loginMethod = loginMethod,
                phoneLoginVerificationMessage = phoneLoginVerificationMessage,
                phoneLoginSuccessDialogVisible = phoneLoginSuccessDialogVisible,
                pendingPhoneLoginCompletion = pendingPhoneLoginCompletion,
                errorMessage = errorMessage,
                pendingUnknownDevicePreferredAction = pendingUnknownDevicePreferredAction,
                pendingGenericPreferredDeviceAction = pendingGenericPreferredDeviceAction,
                rememberMe = rememberMe,
                onNewDeviceActionRequired = onNewDeviceActionRequired,
                pendingReenrollmentEntryContext = pendingReenrollmentEntryContext,
                showReenrollmentForm = showReenrollmentForm,
                onLoginSuccess = onLoginSuccess,
                biometricActivity = biometricActivity,
                biometricLoginAllowed = biometricLoginAllowed,
                pendingBiometricEnrollmentContinuation = pendingBiometricEnrollmentContinuation,
                dialogTitle = dialogTitle,
                username = username,
                pendingEmailVerificationEmail = pendingEmailVerificationEmail,
                pendingEmailVerificationResendToken = pendingEmailVerificationResendToken,
                passwordAutoFilledLocked = passwordAutoFilledLocked,
                password = password,
                passwordVisible = passwordVisible,
                pendingEmailVerificationResendAfterDialog = pendingEmailVerificationResendAfterDialog,
                pendingMandatoryPasswordChangeToken = pendingMandatoryPasswordChangeToken,
                isLoading = isLoading,
            )
        }
    }
}
