/*
 * Stops a phone login when reenrollment was expected but no secure approval to open it arrived.
 * The pending verification is cleared, the progress text and loading flag are reset, and a
 * "reenrollment required" dialog asks the user to log in again.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solrodor.deepfakeapp.IncomingCallReceiver

internal fun onReenrollmentContextMissing(
    context: Context,
    phoneLoginVerificationMessage: MutableState<String>,
    isLoading: MutableState<Boolean>,
    dialogTitle: MutableState<String>,
    errorMessage: MutableState<String?>
) {
    IncomingCallReceiver.clearPendingPhoneVerificationState(
        context = context,
        reason = "login_phone_reenrollment_context_missing"
    )
    phoneLoginVerificationMessage.value = ""
    isLoading.value = false
    // Unlike onReenrollmentRequired, this handler does no lock, logout or device-action entry, so
    // the user only sees the error and must start the login over.
    dialogTitle.value = "נדרש רישום מחדש"
    errorMessage.value =
        "לא התקבל אישור מאובטח לפתיחת תהליך הרישום המחדש. יש לנסות להתחבר מחדש."
}
