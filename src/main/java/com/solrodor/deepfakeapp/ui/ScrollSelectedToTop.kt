/*
 * Animates the selected-contacts list back to its top, suspending until done.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.ScrollState

private suspend fun scrollSelectedToTop(selectedScrollState: ScrollState) {
    selectedScrollState.animateScrollTo(0)
}
