/*
 * Ends a phone-number login whose verification finished but whose number does not belong to this
 * device. It drops the pending verification state held by IncomingCallReceiver, stops the loading
 * indicator and fills the dialog title and error text that the UI shows.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solrodor.deepfakeapp.IncomingCallReceiver

internal fun onPhoneNotAssignedAfterVerification(
    context: Context,
    phoneLoginVerificationMessage: MutableState<String>,
    isLoading: MutableState<Boolean>,
    dialogTitle: MutableState<String>,
    errorMessage: MutableState<String?>
) {
    // Each phone-login handler passes its own reason string to this shared clear, so this exit
    // path is told apart from the timeout and reenrollment paths.
    IncomingCallReceiver.clearPendingPhoneVerificationState(
        context = context,
        reason = "login_phone_not_assigned_to_device_after_verification"
    )
    phoneLoginVerificationMessage.value = ""
    isLoading.value = false
    dialogTitle.value = "כניסה באמצעות מספר טלפון"
    errorMessage.value =
        "לא ניתן להתחבר באמצעות מספר הטלפון, משום שהוא אינו שייך למכשיר זה."
}
