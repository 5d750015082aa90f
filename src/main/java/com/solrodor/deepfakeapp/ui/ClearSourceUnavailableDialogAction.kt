/*
 * Callable action that closes the source-unavailable password dialog and resets its password text
 * and request id in the same call, so no stale values remain for the next use. It does nothing
 * while the phone binding flow reports busy.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.solrodor.deepfakeapp.profile.PhoneBindingFlowUiState

internal class ClearSourceUnavailableDialogAction(
    private val phoneBindingFlow: PhoneBindingFlowUiState,
    private val sourceUnavailablePasswordDialogVisible: MutableState<Boolean>,
    private val sourceUnavailablePassword: MutableState<TextFieldValue>,
    private val sourceUnavailableRequestId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // While the flow is busy, all three states stay exactly as they are.
        if (!phoneBindingFlow.isBusy) {
            setSourceUnavailablePasswordDialogVisible(sourceUnavailablePasswordDialogVisible, false)
            // Empty text with a collapsed selection at zero clears both the typed password and the
            // cursor position.
            setSourceUnavailablePassword(sourceUnavailablePassword, TextFieldValue("", TextRange.Zero))
            setSourceUnavailableRequestId(sourceUnavailableRequestId, null)
        }
    }
}
