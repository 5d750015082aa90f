/*
 * Handles the activity result of a device-credential check for a detected phone's final approval.
 * It reads and clears the pending request id, then either shows a Hebrew "verification not
 * completed" error or passes the id to onConfirmFinalPhoneBinding.
 */
package com.solrodor.deepfakeapp.ui

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

internal class DetectedDeviceCredentialResultHandler(
    private val onConfirmFinalPhoneBinding: (String) -> Unit,
    private val detectedFinalCredentialRequestId: MutableState<String?>,
    private val detectedFinalAuthErrorMessage: MutableState<String?>
) : (ActivityResult) -> Unit {
    override fun invoke(result: ActivityResult) {
        val requestId = detectedFinalCredentialRequestId
            .value
        // The id is cleared before the result is checked, so no pending request is left behind on
        // success or on failure.
        detectedFinalCredentialRequestId.value = null

        // A null or blank id fails as well, so onConfirmFinalPhoneBinding only ever receives a
        // non-blank id.
        if (
            result.resultCode != Activity.RESULT_OK ||
            requestId.isNullOrBlank()
        ) {
            detectedFinalAuthErrorMessage.value =
                "אימות בעל המכשיר לא הושלם. המספר לא נוסף"
            return
        }

        detectedFinalAuthErrorMessage.value = null
        onConfirmFinalPhoneBinding(requestId)
    }
}
