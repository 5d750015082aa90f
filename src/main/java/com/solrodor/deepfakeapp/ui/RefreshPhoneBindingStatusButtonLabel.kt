/*
 * Exposes a RowScope content lambda that shows one fixed escaped label, given as a literal rather
 * than a string resource.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val RefreshPhoneBindingStatusButtonLabel: @Composable RowScope.() -> Unit = {
    Text("\u05d1\u05d3\u05d5\u05e7 \u05e1\u05d8\u05d8\u05d5\u05e1")
}
