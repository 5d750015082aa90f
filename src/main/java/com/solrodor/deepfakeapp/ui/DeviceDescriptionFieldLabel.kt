/*
 * Supplies a full-width Hebrew field label composable.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal object DeviceDescriptionFieldLabel {
    lateinit var content: @Composable () -> Unit

    init {
        // TextAlign.Right is absolute, unlike Start, so the label keeps to the right edge even in
        // a left-to-right layout.
        content = {
            Text(text = "כינוי לטלפון",
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Right)
        }
    }
}
