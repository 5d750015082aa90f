/*
 * Renders a fixed Hebrew dialog title, right-aligned across the full width.
 */
package com.solrodor.deepfakeapp.deviceaddition

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal val DeviceAdditionErrorDialogTitle: @Composable () -> Unit =
    @Composable {
        // Without fillMaxWidth the Text wraps its content, so TextAlign.Right would have no
        // visible effect.
        Text(
            text = "לא ניתן להשלים את הפעולה",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Right,
        )
    }
