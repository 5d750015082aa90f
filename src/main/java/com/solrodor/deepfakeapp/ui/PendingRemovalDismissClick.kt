/*
 * Dismiss handler for the pending-removal prompt that clears the pending phone only while no save
 * is running.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

internal class PendingRemovalDismissClick(
    private val isPhoneBindingManagementSaving: Boolean,
    private val pendingRemoval: MutableState<MyPhoneNumberUiModel?>,
) : () -> Unit {
    override fun invoke() {
        if (!isPhoneBindingManagementSaving) {
            pendingRemoval.value = null
        }
    }
}
