package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * shareErrorClose: Close text button label (slot).
 */
@Composable
fun SuspiciousCallJournalShareErrorCloseLabel(scope: RowScope) {
    // The same label as the other close slot, for the text button variant.
    Text("סגור")
}
