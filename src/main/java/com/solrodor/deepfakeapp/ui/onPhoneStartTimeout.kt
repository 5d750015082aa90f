/*
 * Handles a phone login whose verification call was not answered in time. It clears the receiver's
 * pending verification state, then sets a failure title and a message saying the target phone did
 * not answer within 20 seconds and asking the user to check the number before retrying.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solrodor.deepfakeapp.IncomingCallReceiver

internal fun onPhoneStartTimeout(
    context: Context,
    dialogTitle: MutableState<String>,
    errorMessage: MutableState<String?>,
    phoneLoginVerificationMessage: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    IncomingCallReceiver.clearPendingPhoneVerificationState(
        context = context,
        reason = "login_phone_start_timeout"
    )
    dialogTitle.value = "אימות מספר טלפון נכשל"
    // The 20 seconds is a literal inside the text and is not taken from any timeout value, so
    // changing the wait elsewhere leaves this message unchanged.
    errorMessage.value =
        "לא התקבל מענה מטלפון היעד בתוך 20 שניות.\n\n" +
            "אנא בדוק שמספר הטלפון נכון ושהטלפון זמין לקבלת שיחת האימות, " +
            "ולאחר מכן נסה להתחבר שוב."
    phoneLoginVerificationMessage.value = ""
    isLoading.value = false
}
