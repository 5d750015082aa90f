/*
 * Copies every typed value into phone number state as is, with no length or format check.
 */
package com.solrodor.deepfakeapp.deviceaddition

import androidx.compose.runtime.MutableState

internal class PhoneNumberInput(
    private val phoneNumber: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        phoneNumber.value = it
    }
}
