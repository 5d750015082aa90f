package com.solrodor.deepfakeapp.deviceaddition

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Same text as ConfirmCancelRequestButtonLabel and DismissErrorButtonLabel, but a separate value.
 */
internal val DismissUnsupportedActionButtonLabel: @Composable RowScope.() -> Unit =
    @Composable { Text("אישור") }
