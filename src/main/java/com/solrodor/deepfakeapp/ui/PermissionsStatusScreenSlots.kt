/*
 * Groups the content slots for a permissions status screen and its dialog about failing to open
 * settings. Button labels are RowScope lambdas, so they can be passed straight to Material 3
 * button content. The title is a plain composable lambda.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

/**
 * Re-exposes allPermissionsGrantedContent under a card-specific name, so callers use one naming
 * scheme.
 */
internal val AllPermissionsGrantedCardContent = allPermissionsGrantedContent

internal val MissingPermissionsCardContent = missingPermissionsContent

internal val OpenSettingsFailedConfirmButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "אישור")
}

/**
 * fillMaxWidth gives the text the full row width, so TextAlign.Right can push the bold Hebrew
 * title to the right edge.
 */
internal val OpenSettingsFailedDialogTitle: @Composable () -> Unit = {
    Text(
        text = "לא ניתן לפתוח את ההגדרה",
        modifier = Modifier.fillMaxWidth(),
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Right
    )
}

internal val OpenPermissionSettingsButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "לעדכון")
}
