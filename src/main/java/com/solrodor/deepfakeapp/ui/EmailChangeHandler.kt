/*
 * Handles email field edits: it stores the raw field value, passes a copy of the captured user
 * data with the new email text upward, and clears any mismatch error.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class EmailChangeHandler(
    private val onUserDataChange: (UserData) -> Unit,
    private val userData: UserData,
    private val emailFieldValueState: MutableState<TextFieldValue>,
    private val emailMismatchErrorState: MutableState<Boolean>
) : (TextFieldValue) -> Unit {
    override fun invoke(value: TextFieldValue) {
        emailFieldValueState.value = value
        // The copy starts from the userData captured at construction, so this handler must be
        // rebuilt when userData changes, or edits to other fields would revert.
        onUserDataChange(userData.copy(email = value.text))
        emailMismatchErrorState.value = false
    }
}
