package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * lambda-2: Refresh text button label (slot).
 */
@Composable
fun SuspiciousCallJournalLambda6(scope: RowScope) {
    // Plain text with the default style; the scope argument only fits the slot type.
    Text("רענון")
}
