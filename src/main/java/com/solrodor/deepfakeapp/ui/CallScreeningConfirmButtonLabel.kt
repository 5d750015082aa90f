/*
 * Renders the Hebrew "Confirm" label; its RowScope receiver means it can only be called from row
 * content, such as a button's.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.CallScreeningConfirmButtonLabel() = Text("אישור")
