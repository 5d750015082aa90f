/*
 * Click action that asks for retry-flash-call confirmation by writing true into the shared flag
 * through setConfirmRetryFlashCall.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

internal class RetryFlashCallConfirmAction(
    private val confirmRetryFlashCall: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setConfirmRetryFlashCall(confirmRetryFlashCall, true)
    }
}
