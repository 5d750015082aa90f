/*
 * Callable action that clears the pending transfer rejection, but only if the saving flag captured
 * at construction was false.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.profile.PhoneBindingPendingUiModel

internal class ClearPendingRejectionIfIdle(
    private val isPhoneBindingManagementSaving: Boolean,
    private val pendingTransferRejection: MutableState<PhoneBindingPendingUiModel?>,
) : () -> Unit {
    override fun invoke() {
        // The flag is a snapshot taken when the instance was built, so a changed saving status
        // takes effect only through a new instance.
        if (!isPhoneBindingManagementSaving) {
            setPendingTransferRejection(pendingTransferRejection, null)
        }
    }
}
