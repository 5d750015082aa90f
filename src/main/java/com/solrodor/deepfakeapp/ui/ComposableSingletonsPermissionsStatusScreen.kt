package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

internal val lambda1 = allPermissionsGrantedContent

internal val lambda2 = missingPermissionsContent

/**
 * RowScope receiver lets this be passed directly as a button content slot.
 */
internal val lambda3: @Composable RowScope.() -> Unit = {
    Text(text = "אישור")
}

/**
 * Right alignment over full width keeps the Hebrew title flush right even when the layout
 * direction is left-to-right.
 */
internal val lambda4: @Composable () -> Unit = {
    Text(
        text = "לא ניתן לפתוח את ההגדרה",
        modifier = Modifier.fillMaxWidth(),
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Right
    )
}

internal val lambda5: @Composable RowScope.() -> Unit = {
    Text(text = "לעדכון")
}
