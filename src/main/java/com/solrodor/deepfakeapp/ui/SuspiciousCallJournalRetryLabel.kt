/*
 * Renders the fixed Hebrew "Retry" button label.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * retry: Retry button label (slot).
 */
@Composable
fun SuspiciousCallJournalRetryLabel(scope: RowScope) {
    // Size and alignment come from the ambient default text style.
    Text("נסה שוב")
}
