/*
 * Supplies fixed Hebrew text as row-scoped composable content, kept to one unwrapped line even
 * when space runs short.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SafeContactAlreadySelectedLabel {
    fun content(): @Composable RowScope.() -> Unit = { Text("כבר נבחר", softWrap = false, maxLines = 1) }
}
