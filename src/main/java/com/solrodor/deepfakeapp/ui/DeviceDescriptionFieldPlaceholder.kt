/*
 * Supplies the placeholder text for the device description field, drawn across the full width.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal object DeviceDescriptionFieldPlaceholder {
    lateinit var content: @Composable () -> Unit

    init {
        // The Hebrew sample text stays on the right because TextAlign.Right ignores layout
        // direction, and fillMaxWidth gives it room to move there.
        content = {
            Text(text = "לדוגמה: הטלפון של מיכל",
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Right)
        }
    }
}
