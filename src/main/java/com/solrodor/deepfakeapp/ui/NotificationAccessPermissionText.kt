/*
 * Shows a right-aligned Hebrew request to enable notification access for this app, which it needs
 * to detect messaging-app calls for cryptographic verification.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Composable
internal fun NotificationAccessPermissionText() {
    Text(
        text = "במסך שייפתח, הפעל עבור אפליקציית וריפרו את האפשרות 'גישה להתראות'. " +
            "הרשאה זו נדרשת כדי לזהות שיחות WhatsApp לצורך האימות הקריפטוגרפי.",
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Right
    )
}
