/*
 * Supplies a fixed Hebrew button label, typed as a RowScope composable lambda, with wrapping
 * turned off and a one-line limit so it always renders on one line.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object AlertContactRemoveButtonLabel {
    @JvmField
    val content: @Composable RowScope.() -> Unit = {
        Text(
            text = "הסר",
            softWrap = false,
            maxLines = 1,
        )
    }
}
