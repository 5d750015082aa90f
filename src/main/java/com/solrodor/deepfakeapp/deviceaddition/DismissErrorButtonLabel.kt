/*
 * Stores a fixed button label as a RowScope composable, matching a button's content slot.
 */
package com.solrodor.deepfakeapp.deviceaddition

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DismissErrorButtonLabel: @Composable RowScope.() -> Unit =
    @Composable { Text("אישור") }
