/*
 * Stores each edit of the manual name field, unchanged, into the shared name state.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

private class ManualNameChangedHandler(
    private val manualName: MutableState<String>
) : (String) -> Unit {

    override fun invoke(it: String) {
        manualName.value = it
    }
}
