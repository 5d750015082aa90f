/*
 * Shows a fixed label and can only be called inside RowScope content, for example a Button body.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.MyPhonesDialogCloseButtonLabel() {
    Text("סגירה")
}
