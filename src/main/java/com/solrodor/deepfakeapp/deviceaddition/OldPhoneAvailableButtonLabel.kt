/*
 * Stores a fixed Hebrew button label as a RowScope composable lambda built once at top level.
 */
package com.solrodor.deepfakeapp.deviceaddition

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val OldPhoneAvailableButtonLabel: @Composable RowScope.() -> Unit =
    @Composable { Text("הטלפון הישן זמין") }
