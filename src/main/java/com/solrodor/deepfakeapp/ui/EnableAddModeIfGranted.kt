/*
 * Sets the shared add mode to 0, the contacts-list mode, but only when contacts permission is
 * granted. Otherwise it does nothing.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

private class EnableAddModeIfGranted(
    private val contactsPermissionGranted: MutableState<Boolean>,
    private val addMode: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        if (contactsPermissionGranted.value) {
            addMode.value = 0
        }
    }
}
