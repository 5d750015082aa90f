/*
 * Decides what follows biometric enrollment. When the activation notice is due, the real
 * continuation is stored in shared state and the dialog title and message are filled. Otherwise
 * onContinue runs at once.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun continueAfterBiometricEnrollment(
    shouldShowActivationNotice: Boolean,
    context: Context,
    cleanEmail: String,
    onContinue: () -> Unit,
    pendingBiometricEnrollmentContinuation: MutableState<(() -> Unit)?>,
    dialogTitle: MutableState<String>,
    errorMessage: MutableState<String?>
) {
    if (shouldShowActivationNotice) {
        // The continuation is only stored here, not invoked, so running it later is left to
        // whoever handles this dialog.
        pendingBiometricEnrollmentContinuation.value =
            LoginScreenContinueAfterBiometricEnrollment(context, cleanEmail, onContinue)

        dialogTitle.value = "כניסה ביומטרית הופעלה"
        errorMessage.value =
            "הזיהוי הביומטרי הופעל בהצלחה. החל מהכניסה הבאה ניתן יהיה לבחור גם בהתחברות ביומטרית."
    } else {
        onContinue()
    }
}
