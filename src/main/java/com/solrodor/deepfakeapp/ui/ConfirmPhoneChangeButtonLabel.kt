/*
 * Supplies the Hebrew "Yes" text as a RowScope button label for confirming a phone change.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ConfirmPhoneChangeButtonLabel: @Composable RowScope.() -> Unit = {
    Text("כן")
}
