/*
 * Provides a Hebrew error-dialog title as a no-argument composable, drawn with RtlText across the
 * full width, suited to a dialog's title slot.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.solrodor.deepfakeapp.ui.components.RtlText

internal object AlertContactsErrorDialogTitle {
    val INSTANCE: @Composable () -> Unit = {
        RtlText(
            /* text = */ "שגיאה",
            /* modifier = */ Modifier.fillMaxWidth(),
        )
    }
}
