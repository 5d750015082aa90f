/*
 * Text-change callback that normalizes each typed phone value before storing it in the fixed-phone
 * state.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

private class FixedPhoneChangeAction(
    private val fixedPhone: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        setFixedPhone(fixedPhone, normalizePhone(it))
    }
}
