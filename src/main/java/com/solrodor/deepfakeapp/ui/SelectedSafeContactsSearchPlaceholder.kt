/*
 * Provides the same right-aligned Hebrew search hint as SafeContactsSearchPlaceholder, held in a
 * separate object.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal object SelectedSafeContactsSearchPlaceholder {
    /**
     * The full width is needed for Right alignment to push the hint to the right edge.
     */
    fun content(): @Composable () -> Unit = {
        Text(
            "חיפוש לפי שם או מס׳ טלפון",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Right
        )
    }
}
