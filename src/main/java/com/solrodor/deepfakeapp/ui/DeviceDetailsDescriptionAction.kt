/*
 * Shows one icon button that either starts editing the device description or saves it, depending
 * on isEditing. Nothing renders when canEditDescription is false. The caller owns all of this
 * state and passes it in as flags and callbacks.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class DeviceDetailsDescriptionAction(
    private val canEditDescription: Boolean,
    private val isEditing: Boolean,
    private val onSaveDescription: () -> Unit,
    private val onStartEditing: () -> Unit,
    private val isSaving: Boolean
) {
    @Composable
    operator fun invoke() {
        if (canEditDescription) {
            // The button is disabled while isSaving is true, so a tap during a save cannot start
            // another save or switch back into editing.
            IconButton(onClick = { if (isEditing) onSaveDescription() else onStartEditing() }, enabled = !isSaving) {
                // isSaving is checked before isEditing: a save shows an ellipsis, editing shows a
                // check mark, and otherwise a pencil is shown.
                Text(
                    text = if (isSaving) "…" else if (isEditing) "✓" else "✎",
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
