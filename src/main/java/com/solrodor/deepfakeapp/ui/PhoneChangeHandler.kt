/*
 * Handles phone field edits by storing the raw field value and passing a copy of the captured user
 * data with the new phone text upward.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class PhoneChangeHandler(
    private val onUserDataChange: (UserData) -> Unit,
    private val userData: UserData,
    private val phoneFieldValueState: MutableState<TextFieldValue>
) : (TextFieldValue) -> Unit {
    override fun invoke(value: TextFieldValue) {
        phoneFieldValueState.value = value
        onUserDataChange(userData.copy(phone = value.text))
    }
}
