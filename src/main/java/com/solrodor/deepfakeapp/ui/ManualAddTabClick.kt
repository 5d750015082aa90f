/*
 * Click action that sets both addMode and the selected tab index to 1.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

class ManualAddTabClick(
    private val addMode: MutableState<Int>,
    private val selectedTabIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        addMode.value = 1
        selectedTabIndex.value = 1
    }
}
