package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// קובץ: SaveButtonContent.kt
//
// מה מוצג בכפתור התחתון: ספינר בזמן שמירה או הטקסט הבא.
internal fun SaveButtonContent(
    isSavingState: MutableState<Boolean>,
): @Composable RowScope.() -> Unit {
    return {
        // While saving, a small spinner in the onPrimary color takes the place of the label, so
        // the button content keeps about the same height.
        if (getIsSaving(isSavingState)) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp
            )
        } else {
            Text("הבא")
        }
    }
}
