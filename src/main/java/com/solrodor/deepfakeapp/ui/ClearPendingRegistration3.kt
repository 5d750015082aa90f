/*
 * Resets the pending registration continuation state to null, the same as
 * clearPendingRegistration.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.PendingRegistrationContinuation

internal fun clearPendingRegistration3(
    pendingRegistrationContinuation: MutableState<PendingRegistrationContinuation?>
) {
    pendingRegistrationContinuation.value = null
}
