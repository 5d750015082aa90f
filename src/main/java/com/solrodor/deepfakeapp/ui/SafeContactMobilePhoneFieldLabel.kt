/*
 * Provides a right-aligned Hebrew label for a mobile phone input, as content for a plain
 * composable slot.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal object SafeContactMobilePhoneFieldLabel {
    /**
     * The text spans the full width so that Right alignment puts it at the slot's right edge.
     */
    fun content(): @Composable () -> Unit = {
        Text(
            "מספר טלפון נייד",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Right
        )
    }
}
