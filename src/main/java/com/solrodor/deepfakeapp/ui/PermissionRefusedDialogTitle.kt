/*
 * Shows the Hebrew title "Registration cannot be completed", stretched to full width so that
 * TextAlign.Right pins it to the right edge.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Composable
fun PermissionRefusedDialogTitle() = Text(
    text = "לא ניתן להשלים את ההרשמה",
    modifier = Modifier.fillMaxWidth(),
    textAlign = TextAlign.Right
)
