/*
 * Hides the add-phone dialog by setting its visibility state to false, and does nothing else.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

internal class MyPhonesScreenDismissAddPhone(
    private val addPhoneDialogVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        addPhoneDialogVisible.value = false
    }
}
