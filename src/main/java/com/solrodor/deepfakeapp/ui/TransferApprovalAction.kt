/*
 * Function object that, when invoked, stores its captured request in the pending-approval state,
 * replacing any request held there.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.profile.PhoneBindingPendingUiModel

internal class TransferApprovalAction(
    private val request: PhoneBindingPendingUiModel,
    private val pendingTransferApproval: MutableState<PhoneBindingPendingUiModel?>
) : () -> Unit {
    override fun invoke() {
        pendingTransferApproval.value = request
    }
}
