/*
 * Supplies a Hebrew button label as reusable composable content.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object AlertContactAlreadySelectedButtonLabel {
    /**
     * The RowScope receiver fits a button's content slot, and turning off wrapping keeps the text
     * on one line.
     */
    val INSTANCE: @Composable RowScope.() -> Unit = {
        Text(
            /* text = */ "כבר נבחר",
            softWrap = false,
            maxLines = 1,
        )
    }
}
