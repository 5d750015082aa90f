/*
 * Supplies fixed Hebrew text as row-scoped composable content for a button slot, using the default
 * size and color of the surrounding text style.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val PhoneLogLoadRetryButtonLabel: @Composable RowScope.() -> Unit = { Text("נסה שוב") }
