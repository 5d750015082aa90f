/*
 * Builds the text-change handler for searching the selected contacts. It stores the new text, then
 * launches a coroutine that animates selectedScrollState back to offset 0.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// קובץ: SafeContactsSearchChanged.kt
//
// שינוי חיפוש קשרים בטוחים ומעבר חזרה לתחילת הרשימה.
internal fun SafeContactsSearchChanged(
    scope: CoroutineScope,
    selectedSearchTextState: MutableState<String>,
    selectedScrollState: ScrollState,
): (String) -> Unit {
    return { value ->
        setSelectedSearchText(selectedSearchTextState, value)
        // Each keystroke launches its own scroll, so fast typing starts several animations toward
        // the same target, 0.
        scope.launch {
            selectedScrollState.animateScrollTo(0)
        }
    }
}
