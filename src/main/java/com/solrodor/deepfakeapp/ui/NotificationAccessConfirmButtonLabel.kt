/*
 * Renders the Hebrew "OK" label for a confirm button, callable only inside a Row scope.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.NotificationAccessConfirmButtonLabel() = Text("אישור")
