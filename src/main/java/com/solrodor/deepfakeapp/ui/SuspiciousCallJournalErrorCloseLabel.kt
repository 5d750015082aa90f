package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * errorClose: Close text button label (slot).
 */
@Composable
fun SuspiciousCallJournalErrorCloseLabel(scope: RowScope) {
    // Takes the row scope for the slot signature but never reads it.
    Text("סגור")
}
