/*
 * Shows a fixed bold heading across the full width, with the text aligned right; among the
 * right-aligned titles in this package, only this one is bold.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

@Composable
internal fun RetryPhoneBindingFlashCallDialogTitle() {
    Text(
        text = "ניסיון נוסף",
        modifier = Modifier.fillMaxWidth(),
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Right
    )
}
