/*
 * Shows a Hebrew hint telling the user to choose this app for call screening and caller
 * identification on the screen that opens next.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

/**
 * Full width gives TextAlign.Right room to push the Hebrew text to the right edge.
 */
@Composable
internal fun CallScreeningPermissionText() = Text(text = "במסך שייפתח, בחר באפליקציית וריפרו לסינון וזיהוי שיחות", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Right)
