/*
 * Sets the pending device-removal candidate back to null on every call, with no check for a
 * removal already in progress.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.WhatsAppAccountDeviceDto
import com.solrodor.deepfakeapp.network.WhatsAppAccountDto

internal class WhatsAppApprovedDevicesPreviewClearCandidateAction(
    private val removeCandidate: MutableState<Pair<WhatsAppAccountDto, WhatsAppAccountDeviceDto>?>,
) : () -> Unit {
    override fun invoke() {
        removeCandidate.value = null
    }
}
