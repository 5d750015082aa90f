/*
 * Shows a fixed heading that takes the full available width, so the right alignment can move it to
 * the right edge.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Composable
internal fun MyPhonesScreenLambda24() {
    Text(
        text = "הודעה",
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Right
    )
}
