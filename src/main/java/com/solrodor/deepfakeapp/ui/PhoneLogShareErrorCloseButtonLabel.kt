package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Text-button "close" label, the same text as PhoneLogErrorDialogCloseButtonLabel, kept as its own value.
 */
internal val PhoneLogShareErrorCloseButtonLabel: @Composable RowScope.() -> Unit = { Text("סגור") }
