package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

/**
 * Stores the typed manual name as is, without trimming.
 */
private class ManualNameChangedHandler(
    private val manualName: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        manualName.value = it
    }

}
