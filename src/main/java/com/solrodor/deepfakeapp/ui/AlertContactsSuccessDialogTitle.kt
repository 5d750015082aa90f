/*
 * Provides a Hebrew success-dialog title as a no-argument composable, drawn with RtlText across
 * the full width, mirroring the error dialog title's layout.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.solrodor.deepfakeapp.ui.components.RtlText

internal object AlertContactsSuccessDialogTitle {
    val INSTANCE: @Composable () -> Unit = {
        RtlText(
            /* text = */ "הצלחה",
            /* modifier = */ Modifier.fillMaxWidth(),
        )
    }
}
