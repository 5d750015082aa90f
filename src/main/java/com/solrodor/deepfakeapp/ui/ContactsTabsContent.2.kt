package com.solrodor.deepfakeapp.ui

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign

/**
 * Tab index 2 marks the selected contacts tab, and every other index counts as the add tab.
 */
class ContactsTabsContent(
    private val hasSelectedContacts: Boolean,
    private val selectedTabIndex: MutableState<Int>,
    private val addMode: MutableState<Int>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Tab(
            selected = getSelectedTabIndex(selectedTabIndex) != 2,
            onClick = {
                // Return to the tab of the current add mode
                setSelectedTabIndex(selectedTabIndex, getAddMode(addMode))
            },
            text = { Text("הוספת איש קשר") },
        )
        // This tab is both disabled and guarded in onClick, so it never becomes active with an
        // empty selection.
        Tab(
            selected = getSelectedTabIndex(selectedTabIndex) == 2,
            onClick = {
                if (hasSelectedContacts) {
                    setSelectedTabIndex(selectedTabIndex, 2)
                }
            },
            enabled = hasSelectedContacts,
            text = {
                Text(
                    text = "אנשי קשר לאימות שנבחרו",
                    color = if (hasSelectedContacts) ManagementSelectedContactsTabGreen else Color.LightGray,
                    textAlign = TextAlign.Center,
                )
            },
        )
    }
}
