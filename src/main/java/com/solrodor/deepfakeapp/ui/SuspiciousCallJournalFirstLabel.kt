/*
 * Renders the fixed Hebrew "First" label inside a text button's row.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * first: "First" text button label (slot).
 */
@Composable
fun SuspiciousCallJournalFirstLabel(scope: RowScope) {
    // 12sp and maxLines = 1 keep the label on a single line.
    Text(
        "ראשון ⏭",
        fontSize = 12.sp,
        maxLines = 1,
    )
}
