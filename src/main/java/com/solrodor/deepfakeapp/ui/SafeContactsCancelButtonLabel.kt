/*
 * Supplies a short Hebrew cancel caption as row-scoped content, which matches the content slot of
 * Material buttons.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SafeContactsCancelButtonLabel {
    fun content(): @Composable RowScope.() -> Unit = { Text("ביטול") }
}
