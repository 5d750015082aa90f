package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object AlertContactsErrorDialogConfirmLabel {
    /**
     * Confirm label for a second dialog; it matches AlertContactsSuccessDialogConfirmLabel's text,
     * so change both together.
     */
    val INSTANCE: @Composable RowScope.() -> Unit = {
        Text(
            /* text = */ "אישור",
        )
    }
}
