/*
 * Click action for a device row: it stores the bound account and device as one pair in
 * removeCandidate, replacing any earlier pair.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

import com.solrodor.deepfakeapp.network.WhatsAppAccountDeviceDto
import com.solrodor.deepfakeapp.network.WhatsAppAccountDto

private class WhatsAppDeviceRemoveConfirm(
    private val account: WhatsAppAccountDto,
    private val device: WhatsAppAccountDeviceDto,
    private val removeCandidate: MutableState<Pair<WhatsAppAccountDto, WhatsAppAccountDeviceDto>?>,
) : () -> Unit {
    override fun invoke() {
        removeCandidate.value = account to device
    }
}
