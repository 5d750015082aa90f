/*
 * Provides a right-aligned Hebrew label for a mobile phone field.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal object AlertContactMobilePhoneFieldLabel {
    /**
     * Full width is needed for TextAlign.Right to move the text to the field's right edge.
     */
    val INSTANCE: @Composable () -> Unit = {
        Text(
            /* text = */ "מספר טלפון נייד",
            /* modifier = */ Modifier.fillMaxWidth(),
            textAlign = TextAlign.Right,
        )
    }
}
