/*
 * Draws two tabs that share selectedTabIndex with the action classes, and any index other than 2
 * highlights the first tab. The first tab is disabled once contactsSavedToServer is true, and the
 * second is disabled while hasSelectedContacts is false. hasSelectedContacts is a plain Boolean
 * fixed at construction, so a new instance is needed for it to change.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign

private class SafeContactsTabsContent(
    private val hasSelectedContacts: Boolean,
    private val selectedTabIndex: MutableState<Int>,
    private val contactsSavedToServer: MutableState<Boolean>,
    private val addMode: MutableState<Int>
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        // Tab index 2 is the selected-contacts tab; the first tab returns to the current add mode.
        Tab(
            selected = selectedTabIndex.value != 2,
            onClick = {
                if (!contactsSavedToServer.value) {
                    // For example, if ManualTabSelectAction has set addMode to 1, a click here
                    // while tab 2 is shown returns to tab 1.
                    selectedTabIndex.value = addMode.value
                }
            },
            enabled = !contactsSavedToServer.value,
            text = { Text(text = "הוספת אנשי קשר") }
        )
        Tab(
            selected = selectedTabIndex.value == 2,
            onClick = {
                if (hasSelectedContacts) {
                    selectedTabIndex.value = 2
                }
            },
            enabled = hasSelectedContacts,
            text = {
                Text(
                    text = "אנשי קשר לאימות שנבחרו",
                    color = if (hasSelectedContacts) SelectedContactsTabGreen else Color.LightGray,
                    textAlign = TextAlign.Center
                )
            }
        )
    }
}
