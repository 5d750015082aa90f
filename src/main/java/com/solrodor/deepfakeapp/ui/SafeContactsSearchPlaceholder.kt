/*
 * Provides right-aligned Hebrew placeholder text for a search field, asking for a query by name or
 * phone number.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal object SafeContactsSearchPlaceholder {
    /**
     * Filling the width lets Right alignment place the hint at the field's right edge.
     */
    fun content(): @Composable () -> Unit = {
        Text(
            "חיפוש לפי שם או מס׳ טלפון",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Right
        )
    }
}
