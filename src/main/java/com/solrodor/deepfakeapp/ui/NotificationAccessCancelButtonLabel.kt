package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Receiver is RowScope, so this can only be called inside a Row, such as a dialog button slot;
 * label means "cancel".
 */
@Composable
internal fun RowScope.NotificationAccessCancelButtonLabel() = Text("ביטול")
