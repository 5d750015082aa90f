/*
 * Per-phone click handler that stores the tapped phone in the shared selectedActionsPhone holder,
 * replacing any earlier selection. This action never writes null.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

internal class SelectActionsPhoneAction(
    private val selectedActionsPhone: MutableState<MyPhoneNumberUiModel?>,
) : (MyPhoneNumberUiModel) -> Unit {
    override fun invoke(it: MyPhoneNumberUiModel) {
        setSelectedActionsPhone(selectedActionsPhone, it)
    }
}
