/*
 * Ends a phone login when the target phone never answered the verification call. It clears the
 * pending verification, titles the dialog as a failed verification and asks the user to check the
 * number and retry.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solrodor.deepfakeapp.IncomingCallReceiver

fun handlePhoneLoginTimeout(
    context: Context,
    dialogTitle: MutableState<String>,
    errorMessage: MutableState<String?>,
    phoneLoginVerificationMessage: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    IncomingCallReceiver.clearPendingPhoneVerificationState(context, "login_phone_timeout")
    dialogTitle.value = "אימות מספר טלפון נכשל"
    // The 20-second figure is fixed text and is not read from any value.
    errorMessage.value =
        "לא התקבל מענה מטלפון היעד בתוך 20 שניות.\n\nאנא בדוק שמספר הטלפון נכון ושהטלפון זמין לקבלת שיחת האימות, ולאחר מכן נסה להתחבר שוב."
    phoneLoginVerificationMessage.value = ""
    isLoading.value = false
}
