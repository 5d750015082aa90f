/*
 * Defines a RowScope content lambda that renders a single fixed escaped label with default text
 * styling.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val RemovePhoneButtonLabel: @Composable RowScope.() -> Unit = {
    Text("\u05d4\u05e1\u05e8")
}
