/*
 * Supplies a fixed Hebrew Text label as a RowScope lambda for a button's content slot.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val TrustedContactRemoveConfirmLabel: @Composable RowScope.() -> Unit = { Text("אישור") }
