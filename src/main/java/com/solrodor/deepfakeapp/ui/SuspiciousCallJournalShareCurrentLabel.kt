/*
 * Renders the fixed Hebrew label of the outlined button that shares the current journal entry.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * shareCurrent: Share-current-entry outlined button label (slot).
 */
@Composable
fun SuspiciousCallJournalShareCurrentLabel(scope: RowScope) {
    // No maxLines is set, so long text may wrap, and centring keeps the wrapped lines aligned.
    Text(
        "שתף רשומה נוכחית",
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
    )
}
