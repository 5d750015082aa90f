/*
 * Function object that, when invoked, stores its captured request in the pending-rejection state,
 * replacing any request held there.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.profile.PhoneBindingPendingUiModel

internal class TransferRejectionAction(
    private val request: PhoneBindingPendingUiModel,
    private val pendingTransferRejection: MutableState<PhoneBindingPendingUiModel?>
) : () -> Unit {
    override fun invoke() {
        pendingTransferRejection.value = request
    }
}
