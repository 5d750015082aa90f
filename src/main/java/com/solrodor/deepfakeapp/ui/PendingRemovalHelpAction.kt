/*
 * Callback that, when invoked, sets the shared pending-email-help state to a removal notice built
 * from the removal email state.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

private class PendingRemovalHelpAction(
    private val removalEmail: MutableState<String>,
    private val pendingEmailHelp: MutableState<WhatsAppPendingEmailHelp?>,
) : () -> Unit {
    override fun invoke() {
        // The email is read when the callback runs, not when it is constructed.
        pendingEmailHelp.value =
            WhatsAppPendingEmailHelp(
            title = "הסרת מכשיר ממתינה לאישור במייל",
            instructions = whatsAppRemovalEmailMessage(removalEmail.value),
            )
    }
}
