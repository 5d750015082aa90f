/*
 * Submits the source-unavailable password. It reads the stored request id and the typed password,
 * resets the dialog state, and then hands both values to the continuation callback.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

internal class ContinueWithoutSourceAction(
    private val onContinuePhoneBindingTransferWithoutSourceDevice: (String, String) -> Unit,
    private val sourceUnavailableRequestId: MutableState<String?>,
    private val sourceUnavailablePassword: MutableState<TextFieldValue>,
    private val sourceUnavailablePasswordDialogVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The id is trimmed, and a null id becomes an empty string. For example, null becomes ""
        // and "  abc " becomes "abc".
        val requestId = getSourceUnavailableRequestId(sourceUnavailableRequestId)?.trim().orEmpty()
        val password = getSourceUnavailablePassword(sourceUnavailablePassword).text
        // A blank id or password returns before any state changes or callback. The password is not
        // trimmed, so only an empty or all-whitespace entry counts as blank.
        if (requestId.isBlank() || password.isBlank()) {
            return
        }
        // The states are cleared before the callback runs, and the local copies keep the values
        // the callback receives.
        setSourceUnavailablePasswordDialogVisible(sourceUnavailablePasswordDialogVisible, false)
        setSourceUnavailablePassword(sourceUnavailablePassword, TextFieldValue("", TextRange.Zero))
        setSourceUnavailableRequestId(sourceUnavailableRequestId, null)
        onContinuePhoneBindingTransferWithoutSourceDevice(requestId, password)
    }
}
