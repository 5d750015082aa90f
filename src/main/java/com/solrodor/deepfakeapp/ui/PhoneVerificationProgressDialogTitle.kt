/*
 * Supplies the title of the phone verification progress dialog as a full-width, right-aligned
 * Hebrew Text.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection

internal object PhoneVerificationProgressDialogTitle {
    lateinit var content: @Composable () -> Unit

    init {
        // Copying LocalTextStyle.current keeps the surrounding style while forcing
        // TextDirection.Rtl, unlike the other labels, which set alignment only.
        content = {
            Text(text = "אימות מספר טלפון",
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Right,
                style = LocalTextStyle.current.copy(textDirection = TextDirection.Rtl))
        }
    }
}
