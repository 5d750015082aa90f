/*
 * Callable action that dismisses a pending transfer rejection by setting the shared state to null,
 * with no check for an ongoing save.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.profile.PhoneBindingPendingUiModel

internal class ClearPendingRejectionAction(
    private val pendingTransferRejection: MutableState<PhoneBindingPendingUiModel?>,
) : () -> Unit {
    override fun invoke() {
        setPendingTransferRejection(pendingTransferRejection, null)
    }
}
