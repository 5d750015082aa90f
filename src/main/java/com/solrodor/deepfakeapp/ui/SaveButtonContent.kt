/*
 * Renders the content of a bottom action button in four variants. Each shows an onPrimary-colored
 * progress spinner while work is in progress and a fixed text label otherwise. The variants differ
 * in how they receive the in-progress flag: a plain Boolean, a state, a lambda built over a state,
 * or two states.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The flag is captured at construction as a plain Boolean, so this content does not follow later
 * changes unless a new instance is created.
 */
private class SaveButtonContent(
    private val isSaving: Boolean
) {

    @Composable
    fun RowScope.invoke() {
        if (isSaving) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp
            )
        } else {
            Text(
                text = "שמור"
            )
        }
    }
}

// קובץ: SaveButtonContent.kt
//
// מה מוצג בכפתור התחתון: ספינר בזמן שמירה או הטקסט הבא.
internal fun SaveButtonContent(
    isSavingState: MutableState<Boolean>,
): @Composable RowScope.() -> Unit {
    // The state is read inside the returned lambda, so each composition sees the current flag and
    // recomposes when it changes.
    return {
        if (isSavingState.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp
            )
        } else {
            Text("הבא")
        }
    }
}

@Composable
private fun RowScope.SaveButtonContent(
    isSaving: MutableState<Boolean>
) {
    if (isSaving.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
    } else {
        Text("שמור")
    }
}

@Composable
internal fun RowScope.SaveButtonContent(
    isSavingState: MutableState<Boolean>,
    isPhoneVerificationInProgressState: MutableState<Boolean>
) {
    // If either flag is true, the spinner shows; the label appears only when both are false.
    if (isSavingState.value || isPhoneVerificationInProgressState.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
    } else {
        Text("המשך")
    }
}
