package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Text-button "try again" label. It matches PhoneLogLoadRetryButtonLabel but is used in a TextButton slot.
 */
internal val PhoneLogErrorDialogRetryButtonLabel: @Composable RowScope.() -> Unit = { Text("נסה שוב") }
