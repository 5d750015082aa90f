/*
 * Handles a phone login refused because this device is not tied to the number. Unlike the other
 * phone handlers, it also discards any pending login completion, hides the success dialog and
 * moves the screen to email and password login before showing why.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solrodor.deepfakeapp.IncomingCallReceiver

// Drops the pending phone verification and switches the login screen back to email and password.
fun resetPhoneLoginAfterBlockedDevice(
    context: Context,
    pendingPhoneLoginCompletion: MutableState<PendingPhoneLoginCompletion?>,
    phoneLoginSuccessDialogVisible: MutableState<Boolean>,
    phoneLoginVerificationMessage: MutableState<String>,
    isLoading: MutableState<Boolean>,
    loginMethod: MutableState<LoginMethod>,
    dialogTitle: MutableState<String>,
    errorMessage: MutableState<String?>
) {
    IncomingCallReceiver.clearPendingPhoneVerificationState(context, "login_phone_unregistered_device_blocked")
    // These two lines undo any success state that was already set for this attempt.
    pendingPhoneLoginCompletion.value = null
    phoneLoginSuccessDialogVisible.value = false
    phoneLoginVerificationMessage.value = ""
    isLoading.value = false
    loginMethod.value = LoginMethod.EMAIL_PASSWORD
    // The message asks the user to sign in with email and password and continue the matching
    // security flow.
    dialogTitle.value = "נדרשת כניסה באמצעות מייל וסיסמה"
    errorMessage.value = "המכשיר אינו משויך למספר הטלפון הזה. יש להתחבר באמצעות כתובת המייל והסיסמה ולהמשיך במסלול האבטחה המתאים."
}
