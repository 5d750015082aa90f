/*
 * Shows Hebrew text saying all required permissions are completed and the app can now work
 * optimally.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

/**
 * Filling the width lets TextAlign.Right move the text to the right edge; without fillMaxWidth the
 * alignment would do nothing.
 */
@Composable
fun PermissionsCompletedDialogText() = Text(
    text = "כל ההרשאות הנדרשות הושלמו. אפליקציית וריפרו יכולה כעת לפעול בצורה מיטבית",
    modifier = Modifier.fillMaxWidth(),
    textAlign = TextAlign.Right
)
