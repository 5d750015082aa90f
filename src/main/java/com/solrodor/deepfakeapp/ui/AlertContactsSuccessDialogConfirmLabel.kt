package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object AlertContactsSuccessDialogConfirmLabel {
    /**
     * Confirm label as button content; shares its text with AlertContactsErrorDialogConfirmLabel but
     * is a separate instance.
     */
    val INSTANCE: @Composable RowScope.() -> Unit = {
        Text(
            /* text = */ "אישור",
        )
    }
}
