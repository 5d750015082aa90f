/*
 * Prepares and shows the add-phone dialog from a reset state. The draft is emptied with the cursor
 * at position 0, the field is made editable, the existing request id is cleared to null, and any
 * binding error is dismissed. Then the dialog visibility flag is set to true.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

internal class ResetAddPhoneDialogAction(
    private val onDismissPhoneBindingError: () -> Unit,
    private val addPhoneDraft: MutableState<TextFieldValue>,
    private val addPhoneFieldEditable: MutableState<Boolean>,
    private val addPhoneExistingRequestId: MutableState<String?>,
    private val addPhoneDialogVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setAddPhoneDraft(addPhoneDraft, TextFieldValue("", selection = TextRange.Zero))
        setAddPhoneFieldEditable(addPhoneFieldEditable, true)
        setAddPhoneExistingRequestId(addPhoneExistingRequestId, null)
        onDismissPhoneBindingError()
        setAddPhoneDialogVisible(addPhoneDialogVisible, true)
    }
}
