package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * refresh: Refresh text button label (slot).
 */
@Composable
fun SuspiciousCallJournalRefreshLabel(scope: RowScope) {
    // Plain text with the default style; the scope argument only fits the slot type.
    Text("רענון")
}
