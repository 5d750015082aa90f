/*
 * Opens tab 2 only if hasSelectedContacts was true at construction; otherwise selectedTabIndex is
 * left unchanged, as with the second tab's own click rule.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

private class SelectSelectedContactsTabAction(
    private val hasSelectedContacts: Boolean,
    private val selectedTabIndex: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        if (hasSelectedContacts) {
            selectedTabIndex.value = 2
        }
    }
}
