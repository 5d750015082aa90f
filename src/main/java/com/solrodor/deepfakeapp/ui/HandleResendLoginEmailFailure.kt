/*
 * Resets the resend-verification dialog state after the request threw: loading stops, the pending
 * token and email are dropped, and a fixed network-error title and message are shown.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

internal fun handleResendLoginEmailFailure(
    isLoading: MutableState<Boolean>,
    pendingEmailVerificationResendToken: MutableState<String?>,
    pendingEmailVerificationEmail: MutableState<String?>,
    dialogTitle: MutableState<String>,
    errorMessage: MutableState<String?>
) {
    isLoading.value = false
    // The token and email are cleared together, as the success handler also does on every path.
    pendingEmailVerificationResendToken.value = null
    pendingEmailVerificationEmail.value = null

    dialogTitle.value = "שליחת מייל האימות נכשלה"
    errorMessage.value =
        "שגיאת רשת. לא ניתן לשלוח כעת את מייל האימות. נסה שוב מאוחר יותר"
}
