/*
 * Moves to tab 2 only when hasSelectedContacts, which is fixed at construction, is true. Otherwise
 * clicks do nothing.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

class SelectedContactsTabClick(
    private val hasSelectedContacts: Boolean,
    private val selectedTabIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        if (hasSelectedContacts) {
            selectedTabIndex.value = 2
        }
    }
}
