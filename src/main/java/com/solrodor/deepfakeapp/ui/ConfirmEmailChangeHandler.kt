/*
 * Stores each edit of the confirm-email field and clears the email-mismatch flag, so a stale
 * mismatch error goes away as soon as the user types.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class ConfirmEmailChangeHandler(
    private val confirmEmailFieldValueState: MutableState<TextFieldValue>,
    private val emailMismatchErrorState: MutableState<Boolean>
) : (TextFieldValue) -> Unit {
    override fun invoke(value: TextFieldValue) {
        confirmEmailFieldValueState.value = value
        emailMismatchErrorState.value = false
    }
}
