/*
 * Renders a fixed Hebrew dialog title, laid out like DeviceAdditionErrorDialogTitle.
 */
package com.solrodor.deepfakeapp.deviceaddition

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal val UnsupportedActionDialogTitle: @Composable () -> Unit =
    @Composable {
        // fillMaxWidth gives the Text spare width, letting TextAlign.Right place it at the right
        // edge.
        Text(
            text = "האפשרות עדיין אינה פעילה",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Right,
        )
    }
