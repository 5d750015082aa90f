/*
 * Builds a callback that closes the password dialog and clears both the typed password and the
 * pending request id.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * The password becomes an empty value with the cursor at position zero.
 */
internal inline fun SourceUnavailableResetAction(
    passwordDialogVisible: MutableState<Boolean>,
    password: MutableState<TextFieldValue>,
    requestId: MutableState<String?>,
): () -> Unit = {
    passwordDialogVisible.value = false
    password.value = TextFieldValue("", TextRange.Zero)
    requestId.value = null
}
