/*
 * Draws a bold, right-aligned Hebrew dialog title that reads "another verification attempt".
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable

internal object RetryDetectedPhoneDialogTitle {
    @Composable
    @JvmName(name = "invoke")
    operator fun invoke() {
        // fillMaxWidth gives the text spare width; without it TextAlign.Right would have nothing
        // to align within.
        androidx.compose.material3.Text(modifier = androidx.compose.ui.Modifier.fillMaxWidth(), fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, textAlign = androidx.compose.ui.text.style.TextAlign.Right, text = "ניסיון אימות נוסף")
    }
}
