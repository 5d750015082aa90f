/*
 * Handles a login attempt whose account email is not yet verified. It drops any pending
 * phone-verification session kept by IncomingCallReceiver, resets the phone-login message and the
 * loading flag, and then hands the login-screen state to showEmailNotVerifiedDialog along with the
 * resend token from the server. The caller owns every MutableState passed in, and this function
 * only writes to them through the shared setters.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.solrodor.deepfakeapp.IncomingCallReceiver

/**
 * Clears the pending phone verification and shows the email-not-verified dialog.
 */
@Suppress("LongParameterList")
internal suspend fun handleEmailNotVerifiedLogin(
    context: Context,
    emailVerificationResendToken: String?,
    phoneLoginVerificationMessage: MutableState<String>,
    isLoading: MutableState<Boolean>,
    loginMethod: MutableState<LoginMethod>,
    username: MutableState<TextFieldValue>,
    pendingEmailVerificationEmail: MutableState<String?>,
    pendingEmailVerificationResendToken: MutableState<String?>,
    passwordAutoFilledLocked: MutableState<Boolean>,
    password: MutableState<TextFieldValue>,
    passwordVisible: MutableState<Boolean>,
    pendingEmailVerificationResendAfterDialog: MutableState<Boolean>,
    dialogTitle: MutableState<String>,
    errorMessage: MutableState<String?>
) {
    // The account is not verified, so clear the phone OTP session before asking for email verification.
    IncomingCallReceiver.clearPendingPhoneVerificationState(
        context = context,
        reason = "login_phone_email_not_verified_before_phone_verification"
    )
    // An empty string removes the phone-verification prompt, because the phone step is abandoned
    // for this attempt.
    setPhoneLoginVerificationMessage(phoneLoginVerificationMessage, "")
    // Loading is turned off before the dialog opens, so the screen does not keep showing progress
    // behind it.
    setIsLoading(isLoading, false)
    // The resend token may be null and is forwarded unchanged. The unnamed null fills the
    // parameter between errorMessage and the resend token.
    showEmailNotVerifiedDialog(
        context = context,
        loginMethod = loginMethod,
        username = username,
        pendingEmailVerificationEmail = pendingEmailVerificationEmail,
        pendingEmailVerificationResendToken = pendingEmailVerificationResendToken,
        passwordAutoFilledLocked = passwordAutoFilledLocked,
        password = password,
        passwordVisible = passwordVisible,
        pendingEmailVerificationResendAfterDialog = pendingEmailVerificationResendAfterDialog,
        dialogTitle = dialogTitle,
        errorMessage = errorMessage,
        null,
        emailVerificationResendToken = emailVerificationResendToken
    )
}
