/*
 * Shows a right-aligned, full-width Hebrew hint asking the user to enable this app's option on the
 * next screen so it can display system messages.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Composable
internal fun OverlayPermissionText() = Text(text = "במסך שייפתח, הפעל את האפשרות עבור אפליקציית וריפרו לצורך הצגת הודעות מערכת", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Right)
