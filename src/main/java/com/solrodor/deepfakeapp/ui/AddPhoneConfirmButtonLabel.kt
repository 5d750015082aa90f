/*
 * Shows a fixed label; its RowScope receiver means it can only be called inside Row content, such
 * as a Button's.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.AddPhoneConfirmButtonLabel() {
    Text("אישור")
}
