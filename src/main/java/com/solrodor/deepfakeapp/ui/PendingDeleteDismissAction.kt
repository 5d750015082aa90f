/*
 * Dismisses a pending phone-binding delete by clearing shared state, but does nothing while
 * saving; the saving flag is fixed when the action is constructed.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.profile.PhoneBindingPendingUiModel

internal class PendingDeleteDismissAction(
    private val isPhoneBindingManagementSaving: Boolean,
    private val pendingDetectedDelete: MutableState<PhoneBindingPendingUiModel?>,
) : () -> Unit {
    override fun invoke() {
        if (!isPhoneBindingManagementSaving) {
            pendingDetectedDelete.value = null
        }
    }
}
