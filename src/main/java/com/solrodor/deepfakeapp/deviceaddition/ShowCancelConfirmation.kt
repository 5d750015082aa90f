/*
 * Shows the cancel confirmation by setting shared state to true; nothing here ever sets it back to
 * false.
 */
package com.solrodor.deepfakeapp.deviceaddition

import androidx.compose.runtime.MutableState

internal class ShowCancelConfirmation(
    private val cancelConfirmationVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        cancelConfirmationVisible.value = true
    }
}
