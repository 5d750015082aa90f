/*
 * Cancel callback that closes the landline info dialog and clears the contact being fixed, along
 * with the draft name and phone, so the next fix starts from an empty form.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.SelectableContactResponse

private class ResetContactFixAction(
    private val showLandlineInfoDialog: MutableState<Boolean>,
    private val contactToFix: MutableState<SelectableContactResponse?>,
    private val fixedName: MutableState<String>,
    private val fixedPhone: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        setShowLandlineInfoDialog(showLandlineInfoDialog, false)
        setContactToFix(contactToFix, null)
        setFixedName(fixedName, "")
        setFixedPhone(fixedPhone, "")
    }
}
