/*
 * Click action that switches the selected tab to whatever index addMode currently holds.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

class AddModeTabClick(
    private val addMode: MutableState<Int>,
    private val selectedTabIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        selectedTabIndex.value = addMode.value
    }
}
