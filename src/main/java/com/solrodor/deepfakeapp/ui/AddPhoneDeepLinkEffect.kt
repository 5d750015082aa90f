/*
 * Opens the add-phone dialog once for each positive deep-link request id. Before showing it, the
 * effect prefills the trimmed number, copies editability and any existing request id into dialog
 * state, and dismisses earlier binding errors and messages.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

internal fun addPhoneDeepLinkEffect(
    addPhoneDeepLinkRequestId: Int,
    addPhoneDeepLinkPhoneNumber: String?,
    addPhoneDeepLinkEditable: Boolean,
    addPhoneDeepLinkExistingRequestId: String?,
    onDismissPhoneBindingError: () -> Unit,
    onDismissPhoneBindingMessage: () -> Unit,
    lastHandledAddPhoneDeepLinkRequestId: MutableState<Int>,
    addPhoneDraft: MutableState<TextFieldValue>,
    addPhoneFieldEditable: MutableState<Boolean>,
    addPhoneExistingRequestId: MutableState<String?>,
    addPhoneDialogVisible: MutableState<Boolean>
) {
    if (addPhoneDeepLinkRequestId <= 0) return
    // The id is stored before any other state changes, so a repeat call with the same id returns
    // here, for example on recomposition.
    if (addPhoneDeepLinkRequestId == lastHandledAddPhoneDeepLinkRequestId.value) return
    lastHandledAddPhoneDeepLinkRequestId.value = addPhoneDeepLinkRequestId
    val prefill = addPhoneDeepLinkPhoneNumber.orEmpty().trim()
    addPhoneDraft.value = TextFieldValue(
        text = prefill,
        selection = TextRange(prefill.length)
    )
    addPhoneFieldEditable.value = addPhoneDeepLinkEditable
    // Blank or whitespace-only input becomes null, so "  " and null both mean that there is no
    // existing request.
    addPhoneExistingRequestId.value = addPhoneDeepLinkExistingRequestId
        ?.trim()
        ?.takeIf { it.isNotBlank() }
    onDismissPhoneBindingError()
    onDismissPhoneBindingMessage()
    addPhoneDialogVisible.value = true
}
