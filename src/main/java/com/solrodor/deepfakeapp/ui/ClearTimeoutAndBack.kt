/*
 * Callable that clears the pending enrollment timeout state and then navigates back through
 * onBack.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

class ClearTimeoutAndBack(
    private val onBack: () -> Unit,
    private val enrollmentTimeoutPending: MutableState<PendingWhatsAppEnrollment?>
) : () -> Unit {
    override fun invoke() {
        enrollmentTimeoutPending.value = null
        onBack()
    }
}
