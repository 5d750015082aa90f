/*
 * Provides a full-width, right-aligned Hebrew dialog title for phone number verification.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection

/**
 * The title copies the ambient text style and only overrides direction to Rtl, so the Hebrew reads
 * right-to-left whatever the surrounding layout direction.
 */
internal val PersonalDetailsPhoneVerificationDialogTitle: @Composable () -> Unit = {
    Text(
        text = "אימות מספר טלפון",
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Right,
        style = LocalTextStyle.current.copy(textDirection = TextDirection.Rtl)
    )
}
