/*
 * Per-request click handler that records the tapped pending binding request in the shared holder
 * through setSelectedDetectedRequestActions, replacing whatever was selected before.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.profile.PhoneBindingPendingUiModel

internal class SelectDetectedRequestAction(
    private val selectedDetectedRequestActions: MutableState<PhoneBindingPendingUiModel?>,
) : (PhoneBindingPendingUiModel) -> Unit {
    override fun invoke(request: PhoneBindingPendingUiModel) {
        setSelectedDetectedRequestActions(selectedDetectedRequestActions, request)
    }
}
