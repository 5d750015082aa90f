/*
 * Supplies a fixed Hebrew text as button content, typed as a RowScope composable lambda.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object AlertContactAddButtonLabel {
    @JvmField
    val content: @Composable RowScope.() -> Unit = {
        Text(text = "הוסף")
    }
}
