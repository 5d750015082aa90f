/*
 * Turns a device-transfer reply into a dialog. It ends the saving state, clears any pending dialog
 * action, picks a title from the result code and shows the given message unchanged.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.RegistrationDeviceTransferResponse
import retrofit2.Response

internal fun applyDeviceTransferResponse(
    code: String,
    response: Response<RegistrationDeviceTransferResponse>,
    message: String,
    isSaving: MutableState<Boolean>,
    dialogAction: MutableState<UserDialogAction>,
    dialogTitle: MutableState<String>,
    dialogMessage: MutableState<String>,
    showDialog: MutableState<Boolean>
) {
    isSaving.value = false
    dialogAction.value = UserDialogAction.NONE
    // Known codes get fixed titles. Any other code falls back on the HTTP result, so a 2xx reply
    // gets the generic transfer title and anything else gets the error title.
    val title = when (code) {
        "DEVICE_TRANSFER_PENDING" -> "בקשת העברה ממתינה"
        "DEVICE_TRANSFER_REJECTED_COOLDOWN" -> "בקשת העברה נדחתה"
        "DEVICE_TRANSFER_RATE_LIMITED" -> "לא ניתן לשלוח בקשה נוספת"
        "DEVICE_TRANSFER_REQUESTED" -> "בקשת העברת המכשיר נשלחה"
        else -> if (response.isSuccessful) "העברת מכשיר" else "שגיאה"
    }
    dialogTitle.value = title
    dialogMessage.value = message
    // The dialog is opened last, after its title and message are filled in.
    showDialog.value = true
}
