/*
 * Closes the user dialog and resets its action to NONE. Dismissing the duplicate national ID
 * confirmation also clears the confirmed ID and requests focus on that field.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

/** Dismisses the user dialog; a declined duplicate national ID moves focus back to that field. */
class DismissUserDialog(
    private val dialogAction: MutableState<UserDialogAction>,
    private val showDialog: MutableState<Boolean>,
    private val confirmedDuplicateNationalId: MutableState<String?>,
    private val pendingFocusTarget: MutableState<UserFocusTarget?>
) : () -> Unit {
    override fun invoke() {
        // Captured first, because the action is reset to NONE before the duplicate check.
        val action = dialogAction.value
        showDialog.value = false
        dialogAction.value = UserDialogAction.NONE
        if (action == UserDialogAction.CONFIRM_REGISTRATION_NATIONAL_ID_DUPLICATE) {
            confirmedDuplicateNationalId.value = null
            pendingFocusTarget.value = UserFocusTarget.NATIONAL_ID
        }
    }
}
