/*
 * Callback that, when invoked, sets the shared pending-email-help state to a fixed title plus
 * instructions built from the profile's email.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.ProfileResponse

private class PendingAccountAddHelpAction(
    private val profile: ProfileResponse?,
    private val pendingEmailHelp: MutableState<WhatsAppPendingEmailHelp?>,
) : () -> Unit {
    override fun invoke() {
        // A null profile or a null email falls back to an empty string.
        pendingEmailHelp.value =
            WhatsAppPendingEmailHelp(
            title = "הוספת חשבון ממתינה לאימות במייל",
            instructions = pendingEmailHelpMessage(
                profile?.email.orEmpty(),
                "הוסף חשבון",
            ),
            )
    }
}
