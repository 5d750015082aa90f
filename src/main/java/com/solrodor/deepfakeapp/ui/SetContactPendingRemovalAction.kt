/*
 * When invoked, marks one fixed contact as pending removal by storing it in the shared state,
 * replacing any contact already stored there.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.ImpostorAlertContactDto

private class SetContactPendingRemovalAction(
    private val contact: ImpostorAlertContactDto,
    private val contactPendingRemoval: MutableState<ImpostorAlertContactDto?>
) : () -> Unit {

    override fun invoke() {
        contactPendingRemoval.value = contact
    }
}
