/*
 * Sets the shared add mode to 1, and the add tab's click then copies that value into the tab
 * index.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

private class SelectManualAddMode(
    private val addMode: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        addMode.value = 1
    }
}
