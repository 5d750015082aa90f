/*
 * Handles a phone login where phone verification passed but the account's email is still
 * unverified. It clears the pending phone verification, resets the verification message and
 * loading flag, then shows the email-not-verified dialog through showEmailNotVerifiedDialog. The
 * username, password and pending email states are passed through unchanged, so that helper decides
 * their new values.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.solrodor.deepfakeapp.IncomingCallReceiver

internal suspend fun showEmailNotVerifiedAfterPhone(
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
    // The label names this outcome: the email is still unverified after phone verification.
    IncomingCallReceiver.clearPendingPhoneVerificationState(
        context,
        "login_phone_email_not_verified_after_phone_verification"
    )
    phoneLoginVerificationMessage.value = ""
    isLoading.value = false
    // No email is known on this path, so email is null and only the resend token, which may itself
    // be null, is forwarded.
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
        email = null,
        emailVerificationResendToken = emailVerificationResendToken
    )
}
