/*
 * Dismisses the phone confirmation step by clearing the shared confirm-phone state to null.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

internal class ClearConfirmPhoneAction(
    private val enrollmentConfirmPhone: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        enrollmentConfirmPhone.value = null
    }
}
