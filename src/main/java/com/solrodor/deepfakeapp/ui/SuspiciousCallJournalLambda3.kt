package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * lambda-11: Close text button label (slot).
 */
@Composable
fun SuspiciousCallJournalLambda3(scope: RowScope) {
    // Takes the row scope for the slot signature but never reads it.
    Text("סגור")
}
