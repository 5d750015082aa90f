package com.solrodor.deepfakeapp.deviceaddition

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Has the same RowScope shape as SwitchToReplacementOldAvailableButtonLabel, so either fits a
 * button slot.
 */
internal val SwitchToReplacementOldUnavailableButtonLabel: @Composable RowScope.() -> Unit =
    @Composable { Text("למעשה רציתי להחליף טלפון — הישן אינו זמין") }
