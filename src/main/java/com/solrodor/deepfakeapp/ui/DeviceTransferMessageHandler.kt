/*
 * Ends the saving and phone-verification progress, then fills the shared dialog state with the
 * given transfer text and the device-transfer action, and shows the dialog so the user can start a
 * transfer.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

internal fun showDeviceTransferMessage(
    transferMessage: String,
    isSaving: MutableState<Boolean>,
    phoneVerificationInProgress: MutableState<Boolean>,
    phoneVerificationMessage: MutableState<String>,
    dialogTitle: MutableState<String>,
    dialogMessage: MutableState<String>,
    dialogAction: MutableState<UserDialogAction>,
    showDialog: MutableState<Boolean>
) {
    // Progress flags are cleared before the dialog opens, and showDialog is set last so its title,
    // message and action are all in place.
    isSaving.value = false
    phoneVerificationInProgress.value = false
    phoneVerificationMessage.value = ""
    dialogTitle.value = "מכשיר זה כבר משויך למשתמש אחר"
    dialogMessage.value = transferMessage
    dialogAction.value = UserDialogAction.START_DEVICE_TRANSFER
    showDialog.value = true
}
