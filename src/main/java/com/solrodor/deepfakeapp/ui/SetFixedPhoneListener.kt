/*
 * Text-change callback that stores the phone field's text only after passing it through
 * normalizePhone.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

private class SetFixedPhoneListener(
    private val fixedPhoneState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        setFixedPhone(fixedPhoneState, normalizePhone(text))
    }
}
