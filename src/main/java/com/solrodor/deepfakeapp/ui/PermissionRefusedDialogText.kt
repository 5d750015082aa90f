/*
 * Shows Hebrew body text saying this permission is essential to the app and that it cannot
 * continue without it.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

/**
 * fillMaxWidth is required here, because a wrap-content Text would leave TextAlign.Right with no
 * visible effect.
 */
@Composable
fun PermissionRefusedDialogText() = Text(
    text = "הרשאה זו חיונית לפעילות אפליקציית וריפרו. ללא הרשאה זו לא ניתן להמשיך",
    modifier = Modifier.fillMaxWidth(),
    textAlign = TextAlign.Right
)
