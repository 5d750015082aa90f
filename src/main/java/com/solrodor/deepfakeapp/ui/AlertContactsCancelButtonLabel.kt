/*
 * Supplies a fixed Hebrew button label as a RowScope composable lambda, held in a static field.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object AlertContactsCancelButtonLabel {
    @JvmField
    val content: @Composable RowScope.() -> Unit = {
        Text(text = "ביטול")
    }
}
