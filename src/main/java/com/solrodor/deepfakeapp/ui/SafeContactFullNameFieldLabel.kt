/*
 * Provides a right-aligned Hebrew label for a text field, as content for a plain composable slot.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal object SafeContactFullNameFieldLabel {
    /**
     * The text fills the full width so that Right alignment reaches the slot's edge.
     */
    fun content(): @Composable () -> Unit = {
        Text(
            "שם מלא",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Right
        )
    }
}
