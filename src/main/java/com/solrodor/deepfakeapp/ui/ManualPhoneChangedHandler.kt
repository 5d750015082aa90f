/*
 * Stores each edit of the manual phone field after passing it through normalizeAlertPhone.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

private class ManualPhoneChangedHandler(
    private val manualPhone: MutableState<String>
) : (String) -> Unit {

    override fun invoke(it: String) {
        manualPhone.value = normalizeAlertPhone(it)
    }
}
