/*
 * Drops any saved registration continuation by setting the shared state to null.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.PendingRegistrationContinuation

internal fun clearPendingRegistration(
    pendingRegistrationContinuation: MutableState<PendingRegistrationContinuation?>
) {
    pendingRegistrationContinuation.value = null
}
