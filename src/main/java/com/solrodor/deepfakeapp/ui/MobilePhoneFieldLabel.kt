/*
 * Supplies the mobile phone field label as a right-aligned, full-width Hebrew Text.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal object MobilePhoneFieldLabel {
    /**
     * It is assigned in init, so any read through the object finds it already set.
     */
    lateinit var content: @Composable () -> Unit

    init {
        content = {
            Text(text = "טלפון נייד",
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Right)
        }
    }
}
