/*
 * Renders the Hebrew "Cancel" label; the RowScope receiver means it can only be called inside a
 * Row, such as a Button's content.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.CallRedirectionCancelButtonLabel() = Text("ביטול")
