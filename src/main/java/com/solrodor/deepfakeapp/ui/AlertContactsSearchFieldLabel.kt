/*
 * Provides a right-aligned Hebrew search-field label as a composable.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal object AlertContactsSearchFieldLabel {
    /**
     * Without fillMaxWidth the Text would only be as wide as its content, and TextAlign.Right
     * would have no visible effect.
     */
    val INSTANCE: @Composable () -> Unit = {
        Text(
            /* text = */ "חיפוש לפי שם או מס׳ טלפון",
            /* modifier = */ Modifier.fillMaxWidth(),
            textAlign = TextAlign.Right,
        )
    }
}
