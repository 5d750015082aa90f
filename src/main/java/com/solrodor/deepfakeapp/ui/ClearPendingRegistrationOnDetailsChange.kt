/*
 * Callback that drops the pending registration continuation in two places: through
 * IncomingCallReceiver, which gets the context and a reason string, and in the Compose state that
 * this screen holds.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solrodor.deepfakeapp.IncomingCallReceiver
import com.solrodor.deepfakeapp.PendingRegistrationContinuation

internal class ClearPendingRegistrationOnDetailsChange(
    private val context: Context,
    private val pendingRegistrationContinuation: MutableState<PendingRegistrationContinuation?>,
) : () -> Unit {
    override fun invoke() {
        IncomingCallReceiver.clearPendingRegistrationContinuation(
            context,
            "user_requested_details_change",
        )
        // The receiver call gets no reference to this state, so the in-memory copy has to be reset
        // here as well.
        pendingRegistrationContinuation.value = null
    }
}
