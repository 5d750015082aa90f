/*
 * Stores a fixed, full-width, right-aligned title as a composable lambda value, so it can be
 * passed as-is to any parameter of type @Composable () -> Unit.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal val RemovePhoneDialogTitle: @Composable () -> Unit = {
    Text(
        "\u05d4\u05e1\u05e8\u05ea \u05de\u05e1\u05e4\u05e8 \u05d8\u05dc\u05e4\u05d5\u05df \u05de\u05d4\u05de\u05db\u05e9\u05d9\u05e8",
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Right
    )
}
