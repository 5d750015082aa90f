/*
 * Sets the shared contact-pending-removal state to null, so that no contact is left marked for
 * removal.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.ProfileTrustedContactDto

private class ClearPendingRemovalAction(
    private val contactPendingRemoval: MutableState<ProfileTrustedContactDto?>
) {
    operator fun invoke() {
        contactPendingRemoval.value = null
    }
}
