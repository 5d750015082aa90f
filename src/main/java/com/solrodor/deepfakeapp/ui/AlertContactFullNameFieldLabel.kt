package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

/**
 * Supplies a fixed Hebrew field label as a composable lambda with no receiver, stretched to the
 * full width and aligned to the right.
 */
internal object AlertContactFullNameFieldLabel {
    @JvmField
    val content: @Composable () -> Unit = {
        Text(
            text = "שם מלא",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Right,
        )
    }
}
