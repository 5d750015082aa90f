package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The save button shows a small spinner while saving and the label otherwise. Its size and stroke
 * keep the spinner inside the button, and onPrimary keeps it visible against the button color.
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
