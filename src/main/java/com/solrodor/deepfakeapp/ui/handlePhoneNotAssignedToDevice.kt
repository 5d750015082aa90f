/*
 * Ends a phone login when the number does not belong to this device. It clears the pending
 * verification and titles the dialog as phone login rather than as a failed verification.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solrodor.deepfakeapp.IncomingCallReceiver

fun handlePhoneNotAssignedToDevice(
    context: Context,
    dialogTitle: MutableState<String>,
    errorMessage: MutableState<String?>,
    phoneLoginVerificationMessage: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    IncomingCallReceiver.clearPendingPhoneVerificationState(context, "login_phone_not_assigned_to_device")
    dialogTitle.value = "כניסה באמצעות מספר טלפון"
    errorMessage.value =
        "לא ניתן להתחבר באמצעות מספר הטלפון, משום שהוא אינו שייך למכשיר זה."
    phoneLoginVerificationMessage.value = ""
    // Loading is switched off last, once the dialog text is already set.
    isLoading.value = false
}
