/*
 * Supplies fixed Hebrew text as row-scoped composable content, the shape Material 3 button content
 * slots accept, with default text styling.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val PhoneLogErrorDialogCloseButtonLabel: @Composable RowScope.() -> Unit = { Text("סגור") }
