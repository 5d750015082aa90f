/*
 * Click action that raises the cancel-open-request confirmation flag by writing true into the
 * shared holder through setConfirmCancelOpenRequest.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

internal class CancelOpenRequestConfirmAction(
    private val confirmCancelOpenRequest: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setConfirmCancelOpenRequest(confirmCancelOpenRequest, true)
    }
}
