/*
 * Cancel handler for removal that clears the pending phone without checking whether a save is
 * running.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

internal class PhoneRemoveCancelClick(
    private val pendingRemoval: MutableState<MyPhoneNumberUiModel?>,
) : () -> Unit {
    override fun invoke() {
        pendingRemoval.value = null
    }
}
