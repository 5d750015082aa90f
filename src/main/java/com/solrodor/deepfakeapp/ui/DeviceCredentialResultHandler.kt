/*
 * Reacts to the device-credential activity result for a pending number-transfer unlock. On
 * RESULT_OK it opens the password dialog with an empty field. On any other result it drops the
 * pending request and shows a Hebrew error. Its success path matches onAuthenticationSucceeded in
 * RequestLocalDeviceUnlockCallback.
 */
package com.solrodor.deepfakeapp.ui

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

internal class DeviceCredentialResultHandler(
    private val sourceUnavailablePassword: MutableState<TextFieldValue>,
    private val sourceUnavailablePasswordDialogVisible: MutableState<Boolean>,
    private val localUnlockErrorMessage: MutableState<String?>,
    private val sourceUnavailableRequestId: MutableState<String?>
) : (ActivityResult) -> Unit {
    override fun invoke(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            // An empty value with the cursor at zero keeps earlier password text out of the newly
            // shown dialog.
            sourceUnavailablePassword.value = TextFieldValue("", TextRange.Zero)
            sourceUnavailablePasswordDialogVisible.value = true
            localUnlockErrorMessage.value = null
        } else {
            // Only the failure path clears the request id; success leaves it set while the dialog
            // is shown.
            sourceUnavailableRequestId.value = null
            localUnlockErrorMessage.value =
                "אימות נעילת המכשיר לא הושלם. לא בוצע שינוי בהעברת המספר"
        }
    }
}
