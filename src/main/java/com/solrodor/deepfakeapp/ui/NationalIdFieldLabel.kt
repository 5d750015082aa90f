/*
 * Supplies the national ID field label, right-aligned across the full width.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal object NationalIdFieldLabel {
    lateinit var content: @Composable () -> Unit

    init {
        // The digit count in the label is display text only, and nothing in this object checks the
        // input length.
        content = {
            Text(text = "ת.ז (9 ספרות)",
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Right)
        }
    }
}
