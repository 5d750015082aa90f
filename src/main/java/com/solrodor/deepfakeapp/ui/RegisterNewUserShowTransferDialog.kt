/*
 * Resets the saving and phone-verification state, including the progress message. It then opens a
 * dialog whose title comes from a device-transfer check code and whose body is the given message.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

internal fun registerNewUserShowTransferDialog(
    transferCheckCode: String,
    transferMessage: String,
    isSaving: MutableState<Boolean>,
    phoneVerificationInProgress: MutableState<Boolean>,
    phoneVerificationMessage: MutableState<String>,
    dialogTitle: MutableState<String>,
    dialogMessage: MutableState<String>,
    dialogAction: MutableState<UserDialogAction>,
    showDialog: MutableState<Boolean>
) {
    isSaving.value = false
    phoneVerificationInProgress.value = false
    phoneVerificationMessage.value = ""

    // Unlike applyDeviceTransferResponse, there is no success fallback and no requested case.
    // Every other code, DEVICE_TRANSFER_REQUESTED included, gets the error title.
    val title = when (transferCheckCode) {
        "DEVICE_TRANSFER_REJECTED_COOLDOWN" -> "בקשת העברה נדחתה"
        "DEVICE_TRANSFER_PENDING" -> "בקשת העברה ממתינה"
        "DEVICE_TRANSFER_RATE_LIMITED" -> "לא ניתן לשלוח בקשה נוספת"
        else -> "שגיאה"
    }

    dialogTitle.value = title
    dialogMessage.value = transferMessage
    dialogAction.value = UserDialogAction.NONE
    showDialog.value = true
}
