/*
 * Click action that resets addMode and the selected tab to 0, but only while
 * contactsPermissionGranted is true. Without permission, a click changes nothing.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

class PermissionTabClick(
    private val contactsPermissionGranted: MutableState<Boolean>,
    private val addMode: MutableState<Int>,
    private val selectedTabIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        if (contactsPermissionGranted.value) {
            setAddMode(addMode, 0)
            setSelectedTabIndex(selectedTabIndex, 0)
        }
    }
}
