package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object AlertContactsUnselectedManualEntryButtonLabel {
    /**
     * Second manual-entry button label; keep it matching AlertContactsSelectedManualEntryButtonLabel.
     */
    val INSTANCE: @Composable RowScope.() -> Unit = {
        Text(
            /* text = */ "הזנה ידנית",
        )
    }
}
