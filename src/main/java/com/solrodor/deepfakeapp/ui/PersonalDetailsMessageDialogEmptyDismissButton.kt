/*
 * Fills the dismiss slot with nothing, so the message dialog shows no dismiss button.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.Composable

internal val PersonalDetailsMessageDialogEmptyDismissButton: @Composable () -> Unit = {
    // Empty content
}
