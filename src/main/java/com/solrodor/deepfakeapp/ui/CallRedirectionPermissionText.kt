/*
 * Shows a right-aligned Hebrew instruction to pick this app for call redirection on the system
 * screen that opens next.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal object CallRedirectionPermissionText {
  @Composable
  fun invoke(): Unit = Text(text = "במסך שייפתח, בחר באפליקציית וריפרו להפניית שיחות", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Right)
}
