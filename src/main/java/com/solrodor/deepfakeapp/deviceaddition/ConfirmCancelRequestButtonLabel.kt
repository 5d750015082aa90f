package com.solrodor.deepfakeapp.deviceaddition

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shares its label with DismissUnsupportedActionButtonLabel, but editing one never changes the
 * other.
 */
internal val ConfirmCancelRequestButtonLabel: @Composable RowScope.() -> Unit =
    @Composable { Text("אישור") }
