/*
 * Supplies a fixed Hebrew button label as a RowScope composable; its em dash is displayed text.
 */
package com.solrodor.deepfakeapp.deviceaddition

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SwitchToReplacementOldAvailableButtonLabel: @Composable RowScope.() -> Unit =
    @Composable { Text("למעשה רציתי להחליף טלפון — הישן זמין") }
