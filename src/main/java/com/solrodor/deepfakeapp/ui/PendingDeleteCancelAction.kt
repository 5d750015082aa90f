/*
 * Clears the pending phone-binding delete held in shared Compose state, cancelling it without
 * issuing any delete request.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.profile.PhoneBindingPendingUiModel

internal class PendingDeleteCancelAction(
    private val pendingDetectedDelete: MutableState<PhoneBindingPendingUiModel?>,
) : () -> Unit {
    override fun invoke() {
        pendingDetectedDelete.value = null
    }
}
