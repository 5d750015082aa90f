/*
 * Confirms a pending phone-binding delete by first clearing the shared pending state, then handing
 * the request's requestId to the delete callback.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.profile.PhoneBindingPendingUiModel

internal class PendingDeleteConfirmAction(
    private val onDeletePhoneBindingRequest: (String) -> Unit,
    private val request: PhoneBindingPendingUiModel,
    private val pendingDetectedDelete: MutableState<PhoneBindingPendingUiModel?>,
) : () -> Unit {
    override fun invoke() {
        pendingDetectedDelete.value = null
        onDeletePhoneBindingRequest(request.requestId)
    }
}
