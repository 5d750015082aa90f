package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object AlertContactsSelectedManualEntryButtonLabel {
    /**
     * Button content for manual entry; AlertContactsUnselectedManualEntryButtonLabel holds the same
     * text, so keep them in step.
     */
    val INSTANCE: @Composable RowScope.() -> Unit = {
        Text(
            /* text = */ "הזנה ידנית",
        )
    }
}
