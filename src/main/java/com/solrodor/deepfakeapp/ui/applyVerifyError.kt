/*
 * Shows a thrown verification exception in the dialog and clears loading; a null, empty or
 * whitespace-only exception message falls back to fixed text.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

internal suspend fun applyVerifyError(
    error: Exception,
    dialogTitle: MutableState<String>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>
) {
    dialogTitle.value = "כניסה ביומטרית"
    errorMessage.value = error.message.takeIf { !it.isNullOrBlank() }
        ?: "האימות הביומטרי נכשל"
    isLoading.value = false
}
