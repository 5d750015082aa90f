/*
 * Supplies a full-width Hebrew title as a composable lambda with no receiver, drawn through the
 * project's RtlText component rather than plain Text.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.solrodor.deepfakeapp.ui.components.RtlText

internal object AlertContactsConfirmationDialogTitle {
    @JvmField
    val content: @Composable () -> Unit = {
        RtlText(
            text = "אישור",
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
