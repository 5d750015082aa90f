/*
 * Records each new selected-contacts search text and launches a coroutine that scrolls the
 * selected list back to the top.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SelectedSearchHandler(
    private val scope: CoroutineScope,
    private val selectedSearchText: MutableState<String>,
    private val selectedScrollState: ScrollState
) : (String) -> Unit {

    override fun invoke(it: String) {
        selectedSearchText.value = it

        // The scroll animation suspends, so it runs in a launched coroutine, while the text update
        // above takes effect immediately.
        scope.launch {
            selectedScrollState.animateScrollTo(
                0
            )
        }
    }
}
