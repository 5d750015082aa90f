/*
 * Click action that sets pendingEmailHelp to a fixed title plus a message from
 * whatsAppRemovalEmailMessage, with a null removalEmail passed as empty.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

private class WhatsAppStatusHelpAction(
    private val removalEmail: MutableState<String?>,
    private val pendingEmailHelp: MutableState<WhatsAppPendingEmailHelp?>,
) : () -> Unit {
    override fun invoke() {
        pendingEmailHelp.value = WhatsAppPendingEmailHelp(
            "הסרת חשבון ממתינה לאישור במייל",
            whatsAppRemovalEmailMessage(removalEmail.value.orEmpty()),
        )
    }
}
