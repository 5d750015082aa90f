/*
 * Callback that, when invoked, replaces the shared pending-email-help value with a device-add
 * notice whose instructions use the profile's email.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.ProfileResponse

private class PendingDeviceAddHelpAction(
    private val profile: ProfileResponse?,
    private val pendingEmailHelp: MutableState<WhatsAppPendingEmailHelp?>,
) : () -> Unit {
    override fun invoke() {
        // Overwrites any earlier value; a missing profile or email becomes an empty string.
        pendingEmailHelp.value =
            WhatsAppPendingEmailHelp(
            title = "הוספת מכשיר ממתינה לאימות במייל",
            instructions = pendingEmailHelpMessage(
                profile?.email.orEmpty(),
                "הוסף מכשיר",
            ),
            )
    }
}
