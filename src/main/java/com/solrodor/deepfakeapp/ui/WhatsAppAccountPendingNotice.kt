/*
 * Composable that renders a full-width, right-aligned Hebrew notice saying that verification of
 * the WhatsApp account numbered requestedPhone is about to begin, with the number wrapped by
 * ltrInline inside rtlBlockText.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Composable
fun WhatsAppAccountPendingNotice(requestedPhone: String) {
Text(
    rtlBlockText("עומד להתבצע אימות לחשבון ה־WhatsApp שמספרו ${ltrInline(requestedPhone)}. יש לוודא שזהו החשבון הפעיל כעת ב־WhatsApp. לאחר הפתיחה תופיע הודעת האימות המוכנה ויש ללחוץ על \"שלח\""),
    modifier = Modifier.fillMaxWidth(),
    textAlign = TextAlign.Right
)
}
