/*
 * Supplies fixed Hebrew placeholder text as a composable lambda with no receiver, stretched to the
 * full width and aligned to the right. @JvmField holds it in a static field.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal object AlertContactsSearchPlaceholder {
    @JvmField
    val content: @Composable () -> Unit = {
        Text(
            text = "חיפוש לפי שם או מס׳ טלפון",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Right,
        )
    }
}
