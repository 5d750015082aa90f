/*
 * Renders the fixed Hebrew label of the button that shares the whole journal as a spreadsheet
 * file.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * shareAll: Share-all-as-spreadsheet button label (slot).
 */
@Composable
fun SuspiciousCallJournalShareAllLabel(scope: RowScope) {
    // The text is 13sp and centred, so a label that wraps stays balanced inside the button.
    Text(
        "שתף הכל בקובץ גיליון",
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
    )
}
