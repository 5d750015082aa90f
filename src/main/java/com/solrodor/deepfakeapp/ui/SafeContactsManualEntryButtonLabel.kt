/*
 * Supplies a Hebrew manual-entry caption as row-scoped content for a Material button's content
 * slot.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SafeContactsManualEntryButtonLabel {
    fun content(): @Composable RowScope.() -> Unit = { Text("הזנה ידנית") }
}
