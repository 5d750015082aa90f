/*
 * Renders the Hebrew "Confirm" label, which can only be called from a RowScope, such as a button's
 * content lambda.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.EmailVerifiedConfirmButtonLabel() = Text("אישור")
