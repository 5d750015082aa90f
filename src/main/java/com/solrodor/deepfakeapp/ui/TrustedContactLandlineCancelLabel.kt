/*
 * Button content reading "cancel" in Hebrew; the RowScope receiver matches the content slot of a
 * Material button.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val TrustedContactLandlineCancelLabel: @Composable RowScope.() -> Unit = {
    Text("ביטול")
}
