package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

/**
 * Adapts a MutableState into a (String) -> Unit callback; every call sets the state.
 */
internal class PhoneNumberUpdater(private val phoneNumber: MutableState<String>) :
    (String) -> Unit {
    override fun invoke(value: String) { phoneNumber.value = value }
}
