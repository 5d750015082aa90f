/*
 * Selects tab 0 and sets addMode to 0, but only when contacts permission is granted and contacts
 * are not yet saved to the server. Otherwise the call changes nothing.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

private class PermissionGrantedTabAction(
    private val contactsPermissionGranted: MutableState<Boolean>,
    private val contactsSavedToServer: MutableState<Boolean>,
    private val addMode: MutableState<Int>,
    private val selectedTabIndex: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        if (contactsPermissionGranted.value && !contactsSavedToServer.value) {
            addMode.value = 0
            selectedTabIndex.value = 0
        }
    }
}
