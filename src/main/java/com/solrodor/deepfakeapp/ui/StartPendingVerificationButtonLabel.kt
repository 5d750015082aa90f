/*
 * Holds a RowScope content lambda with one fixed escaped label; it takes no parameters, so its
 * text is the same for every caller.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val StartPendingVerificationButtonLabel: @Composable RowScope.() -> Unit = {
    Text("\u05d1\u05e6\u05e2 \u05d0\u05d9\u05de\u05d5\u05ea")
}
