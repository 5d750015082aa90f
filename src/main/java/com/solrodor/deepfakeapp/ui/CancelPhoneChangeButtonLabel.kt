/*
 * Supplies the Hebrew "No" text as a RowScope button label for declining a phone change.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val CancelPhoneChangeButtonLabel: @Composable RowScope.() -> Unit = {
    Text("לא")
}
