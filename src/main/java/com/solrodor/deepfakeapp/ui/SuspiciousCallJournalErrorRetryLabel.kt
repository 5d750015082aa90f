package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * errorRetry: Retry text button label (slot).
 */
@Composable
fun SuspiciousCallJournalErrorRetryLabel(scope: RowScope) {
    // The same label as the retry button, kept as a separate slot function.
    Text("נסה שוב")
}
