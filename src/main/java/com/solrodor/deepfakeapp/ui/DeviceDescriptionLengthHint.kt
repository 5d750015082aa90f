/*
 * Shows a fixed hint across the full width, stating a 60-character limit on the device
 * description; nothing here checks or enforces that length.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Composable
internal fun DeviceDescriptionLengthHint() {
    Text(
        text = "תיאור המכשיר יכול להכיל עד 60 תווים",
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Right
    )
}
