/*
 * Dismiss handler that clears the device-removal candidate, but only when no removal is in
 * progress.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.WhatsAppAccountDeviceDto
import com.solrodor.deepfakeapp.network.WhatsAppAccountDto

internal class WhatsAppApprovedDevicesPreviewDismissAction(
    private val removing: MutableState<Boolean>,
    private val removeCandidate: MutableState<Pair<WhatsAppAccountDto, WhatsAppAccountDeviceDto>?>,
) : () -> Unit {
    override fun invoke() {
        // While removing is true, the dismissal is ignored and the candidate stays set.
        if (!removing.value) removeCandidate.value = null
    }
}
