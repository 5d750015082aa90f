/*
 * Lacks a RowScope receiver, so it suits plain composable slots, not button content.
 */
package com.solrodor.deepfakeapp.deviceaddition

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ReplacementReasonDetailsFieldLabel: @Composable () -> Unit =
    @Composable { Text("פירוט סיבת ההחלפה") }
