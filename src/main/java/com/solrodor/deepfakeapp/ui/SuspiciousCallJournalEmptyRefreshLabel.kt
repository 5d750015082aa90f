package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * emptyRefresh: Refresh outlined button label (slot).
 */
@Composable
fun SuspiciousCallJournalEmptyRefreshLabel(scope: RowScope) {
    // The same text as the refresh text button, used here in the outlined button slot.
    Text("רענון")
}
