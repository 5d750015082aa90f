/*
 * Selects tab 1 and sets addMode to 1 in the same step, so the first tab later returns here. It
 * does nothing once contactsSavedToServer is true.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

private class ManualTabSelectAction(
    private val contactsSavedToServer: MutableState<Boolean>,
    private val addMode: MutableState<Int>,
    private val selectedTabIndex: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        if (!contactsSavedToServer.value) {
            addMode.value = 1
            selectedTabIndex.value = 1
        }
    }
}
