/*
 * Marks a trusted contact as pending removal by storing it in shared state for other UI to act on;
 * it does not remove anything itself.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.ProfileTrustedContactDto

private class ContactPendingRemovalAction(
    private val trustedContact: ProfileTrustedContactDto,
    private val contactPendingRemoval: MutableState<ProfileTrustedContactDto?>,
) : Function0<Unit> {
    override fun invoke() {
        contactPendingRemoval.value = trustedContact
    }

}
