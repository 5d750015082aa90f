/*
 * Defines a RowScope content lambda that renders a fixed escaped label; as a top-level val, one
 * lambda instance is shared by every caller.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SourceDeviceUnavailableButtonLabel: @Composable RowScope.() -> Unit = {
    Text("\u05d0\u05d9\u05df \u05dc\u05d9 \u05d2\u05d9\u05e9\u05d4 \u05dc\u05d8\u05dc\u05e4\u05d5\u05df \u05d4\u05e7\u05d5\u05d3\u05dd")
}
