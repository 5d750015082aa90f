/*
 * Supplies a RowScope content lambda that renders one fixed label written as Unicode escapes,
 * matching the type of a Material3 button's content slot.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val FinalDeviceConfirmationButtonLabel: @Composable RowScope.() -> Unit = {
    Text("\u05d0\u05d9\u05e9\u05d5\u05e8 \u05e1\u05d5\u05e4\u05d9 \u05de\u05d4\u05de\u05db\u05e9\u05d9\u05e8")
}
