/*
 * Callback that cancels a pending fix. It hides the landline info dialog, drops the contact being
 * fixed and empties both input fields, so the next fix dialog opens blank.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.SelectableContactResponse

private class SafeContactsResetFixState(
    private val showLandlineInfoDialogState: MutableState<Boolean>,
    private val contactToFixState: MutableState<SelectableContactResponse?>,
    private val fixedNameState: MutableState<String>,
    private val fixedPhoneState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        setShowLandlineInfoDialog(showLandlineInfoDialogState, false)
        setContactToFix(contactToFixState, null)
        setFixedName(fixedNameState, "")
        setFixedPhone(fixedPhoneState, "")
    }
}
