/*
 * Shows the Hebrew title "Permissions completed successfully", filling the width so that the right
 * alignment actually moves it to the right edge.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Composable
fun PermissionsCompletedDialogTitle() = Text(
    text = "ההרשאות הושלמו בהצלחה",
    modifier = Modifier.fillMaxWidth(),
    textAlign = TextAlign.Right
)
