/*
 * Shows one of two fixed Hebrew notices about managing phone numbers. An inactive device gets the
 * notice that numbers cannot be managed there, and an active one gets the security note. The text
 * is padded 14 dp and right-aligned.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
private fun SelectedDeviceStatusText(selectedDeviceIsActive: Boolean) {
    Text(
        text = if (!selectedDeviceIsActive) "לא ניתן לנהל מספרים במכשיר שאינו פעיל" else "מטעמי אבטחה, ניתן להוסיף, להסיר או לשנות מספר ראשי רק מהמכשיר עצמו",
        modifier = Modifier.padding(14.dp),
        textAlign = TextAlign.Right,
    )
}
