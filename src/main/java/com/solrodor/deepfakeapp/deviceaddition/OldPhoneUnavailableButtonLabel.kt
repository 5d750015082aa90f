/*
 * Mirrors OldPhoneAvailableButtonLabel's RowScope type with different text, so both fit the same
 * button slots.
 */
package com.solrodor.deepfakeapp.deviceaddition

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val OldPhoneUnavailableButtonLabel: @Composable RowScope.() -> Unit =
    @Composable { Text("הטלפון הישן אינו זמין") }
