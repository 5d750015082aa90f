/*
 * Button content reading "confirm" in Hebrew, typed with a RowScope receiver to fit a button's
 * content slot.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val TrustedContactsConfirmButtonLabel: @Composable RowScope.() -> Unit = {
    Text("אישור")
}
