/*
 * Shows a fixed label; the RowScope receiver ties it to Row content such as a Button's.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.MyPhonesRetryButtonLabel() {
    Text("נסה שנית")
}
