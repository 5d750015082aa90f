/*
 * Shows a fixed heading that is stretched to full width, so the text sits against the right edge.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Composable
internal fun PhoneBindingErrorDialogTitle() {
    Text(
        text = "שגיאה",
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Right
    )
}
