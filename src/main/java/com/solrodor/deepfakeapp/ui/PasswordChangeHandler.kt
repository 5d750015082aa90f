/*
 * Stores each password-field edit in the shared state after passing it through keepCursorAtEnd,
 * instead of saving the raw value.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

private class PasswordChangeHandler(
    private val password: MutableState<TextFieldValue>
) : (TextFieldValue) -> Unit {
    override fun invoke(newValue: TextFieldValue) {
        password.value = keepCursorAtEnd(newValue)
    }
}
