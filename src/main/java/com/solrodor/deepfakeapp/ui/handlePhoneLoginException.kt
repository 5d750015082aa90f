/*
 * Ends a phone login attempt that threw before any response arrived. It clears the pending
 * verification tagged login_phone_exception, shows a communication-error dialog saying no login
 * took place, blanks the progress message and stops the spinner.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solrodor.deepfakeapp.IncomingCallReceiver

fun handlePhoneLoginException(
    context: Context,
    dialogTitle: MutableState<String>,
    errorMessage: MutableState<String?>,
    phoneLoginVerificationMessage: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    IncomingCallReceiver.clearPendingPhoneVerificationState(context, "login_phone_exception")
    dialogTitle.value = "אימות מספר טלפון נכשל"
    errorMessage.value =
        "אירעה שגיאת תקשורת במהלך אימות מספר הטלפון.\n\nהספינר נסגר ולא בוצעה כניסה. בדוק את החיבור ונסה שוב."
    phoneLoginVerificationMessage.value = ""
    isLoading.value = false
}
