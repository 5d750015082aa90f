/*
 * Shows a fixed label and, because of its RowScope receiver, can only be used inside Row-scoped
 * content.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.MyPhonesDialogCancelButtonLabel() {
    Text("ביטול")
}
