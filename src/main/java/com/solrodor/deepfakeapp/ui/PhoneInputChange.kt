/*
 * Adapts text field edits by passing each new string unchanged to setPhoneInput.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

internal class PhoneInputChange(private val phoneInput: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(it: String) {
        setPhoneInput(phoneInput, it)
    }

}
