/*
 * Hands the current replacement-reason details text to the continue callback; the text is read
 * from state when the action runs, not when it is built.
 */
package com.solrodor.deepfakeapp.deviceaddition

import androidx.compose.runtime.MutableState

internal class ContinueReplacementReasonSelection(
    private val onContinueReplacementReasonSelection: (String) -> Unit,
    private val replacementReasonDetails: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onContinueReplacementReasonSelection(replacementReasonDetails.value)
    }
}
