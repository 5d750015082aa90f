/*
 * Renders the Hebrew "Confirm" label; the RowScope receiver means it must be placed inside a row,
 * such as a button's content.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.PermissionsCompletedConfirmButtonLabel() = Text("אישור")
