/*
 * Handles national-ID edits: it stores the field value, forgets a confirmed duplicate ID once the
 * text no longer matches it, and passes the new ID upward on a copy of the captured user data.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class NationalIdChangeHandler(
    private val onUserDataChange: (UserData) -> Unit,
    private val userData: UserData,
    private val nationalIdFieldValueState: MutableState<TextFieldValue>,
    private val confirmedDuplicateNationalIdState: MutableState<String?>
) : (TextFieldValue) -> Unit {
    override fun invoke(value: TextFieldValue) {
        nationalIdFieldValueState.value = value
        // The comparison uses untrimmed text. Typing back exactly the confirmed ID keeps the
        // confirmation, but adding a trailing space clears it.
        if (value.text != confirmedDuplicateNationalIdState.value) {
            confirmedDuplicateNationalIdState.value = null
        }
        onUserDataChange(userData.copy(nationalId = value.text))
    }
}
