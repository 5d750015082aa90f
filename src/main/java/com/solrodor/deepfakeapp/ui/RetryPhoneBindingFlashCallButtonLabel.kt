/*
 * Supplies a RowScope content lambda that shows one fixed, escaped multi-word label, with no
 * styling, parameters or state.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val RetryPhoneBindingFlashCallButtonLabel: @Composable RowScope.() -> Unit = {
    Text("\u05e0\u05e1\u05d4 \u05e9\u05d5\u05d1 \u05e9\u05d9\u05d7\u05ea \u05d0\u05d9\u05de\u05d5\u05ea")
}
