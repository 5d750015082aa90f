/*
 * Writes the given continuation back into the shared state. Passing null has the same effect as
 * clearing it.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.PendingRegistrationContinuation

internal fun restorePendingRegistration(
    activeContinuation: PendingRegistrationContinuation?,
    pendingRegistrationContinuation: MutableState<PendingRegistrationContinuation?>
) {
    pendingRegistrationContinuation.value = activeContinuation
}
