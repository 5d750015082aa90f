/*
 * Callable action that rejects one pending transfer. It clears the pending rejection state and
 * then passes the captured request's id to the reject callback.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.profile.PhoneBindingPendingUiModel

internal class RejectTransferAction(
    private val onRejectPhoneBindingTransfer: (String) -> Unit,
    private val request: PhoneBindingPendingUiModel,
    private val pendingTransferRejection: MutableState<PhoneBindingPendingUiModel?>,
) : () -> Unit {
    override fun invoke() {
        // The state is cleared first, so it is already null when the callback runs.
        setPendingTransferRejection(pendingTransferRejection, null)
        onRejectPhoneBindingTransfer(request.requestId)
    }
}
