/*
 * Ends a registration attempt that threw an exception. It clears the saving and verification
 * flags, reloads any stored pending continuation, and shows a dialog. The dialog depends on
 * whether phone verification started during this same attempt: if so, it offers a verification
 * retry; otherwise it shows the exception text with no action.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.IncomingCallReceiver
import com.solrodor.deepfakeapp.PendingRegistrationContinuation
import kotlin.jvm.internal.Ref

internal fun handlePhoneVerificationFailure(
    context: Context,
    phoneVerificationStartedInThisAttempt: Ref.BooleanRef,
    e: Exception,
    isSaving: MutableState<Boolean>,
    phoneVerificationInProgress: MutableState<Boolean>,
    phoneVerificationMessage: MutableState<String>,
    pendingRegistrationContinuation: MutableState<PendingRegistrationContinuation?>,
    dialogTitle: MutableState<String>,
    dialogMessage: MutableState<String>,
    dialogAction: MutableState<UserDialogAction>,
    showDialog: MutableState<Boolean>
) {
    isSaving.value = false
    phoneVerificationInProgress.value = false
    phoneVerificationMessage.value = ""
    // The continuation is read back from what IncomingCallReceiver stored, so screen state follows
    // the stored data rather than in-memory values; the result may be null.
    pendingRegistrationContinuation.value = IncomingCallReceiver.readPendingRegistrationContinuation(context)

    // The caller sets this shared mutable ref during the attempt, so it tells whether verification
    // began before the exception was thrown.
    if (phoneVerificationStartedInThisAttempt.element) {
        dialogTitle.value = "אימות מספר טלפון נכשל"
        dialogMessage.value = "אימות מספר הטלפון לא הושלם. נסה שוב."
        dialogAction.value = UserDialogAction.PHONE_VERIFICATION_FAILED
    } else {
        dialogTitle.value = "לא ניתן להשלים את ההרשמה"
        // A null or blank exception message falls back to the fixed communication-error text; for
        // example, a message of only spaces shows the fallback.
        dialogMessage.value = e.message
            ?.takeIf { it.isNotBlank() }
            ?: "אירעה שגיאת תקשורת. נתוני אימות הטלפון נשמרו וניתן לנסות שוב."
        dialogAction.value = UserDialogAction.NONE
    }

    showDialog.value = true
}
