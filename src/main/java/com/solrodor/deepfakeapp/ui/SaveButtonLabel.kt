/*
 * Composable content for a save button that shows a small spinner while a save is running and the
 * save label otherwise.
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

private class SaveButtonLabel(
    private val isSaving: MutableState<Boolean>
) {
    /**
     * The RowScope parameter lets this fit a button's content slot; the body never uses it.
     */
    @Composable
    fun invoke(scope: RowScope) {
        val isSaving = getIsSaving(isSaving)

        if (isSaving) {
            // The onPrimary colour keeps the spinner visible against the button's primary
            // background, and the fixed 20dp size keeps it small inside the button.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
                color = MaterialTheme.colorScheme.onPrimary
            )
        } else {
            Text("שמור")
        }
    }
}
