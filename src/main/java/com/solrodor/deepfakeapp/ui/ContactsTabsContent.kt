/*
 * Draws the two tabs above a contacts screen, both bound to a shared selected-index state that
 * clicks write into. ImpostorAlertTabs uses indices 0 and 1, and enables its second tab only when
 * the contact list is not empty. ContactsTabsContent is a composable function object that uses
 * index 2 for its selected-contacts tab and treats any other index as the add tab. Clicking the
 * add tab copies the current add mode into the index.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import com.solrodor.deepfakeapp.network.ImpostorAlertContactDto

// Tab 0 adds contacts, tab 1 lists the contacts already selected for reporting.
@Composable
internal fun ImpostorAlertTabs(
    contacts: List<ImpostorAlertContactDto>,
    selectedTabIndex: MutableState<Int>,
    addContactsTabText: @Composable () -> Unit
) {
    val firstSelected = selectedTabIndex.value == 0

    // Without remember keys, this lambda is built once and kept across recompositions, and it
    // always writes 0 into the index.
    val firstClick = remember<() -> Unit> {
        {
            selectedTabIndex.value = 0
        }
    }
    Tab(
        selected = firstSelected,
        onClick = firstClick,
        text = addContactsTabText
    )
    val secondSelected = selectedTabIndex.value == 1
    val secondEnabled = contacts.isNotEmpty()
    Tab(
        selected = secondSelected,
        onClick = {
            if (contacts.isNotEmpty()) {
                selectedTabIndex.value = 1
            }
        },
        enabled = secondEnabled,
        text = {
            Text(
                text = "אנשי קשר לדיווח שנבחרו",
                color = (if (contacts.isNotEmpty()) AlertSelectedContactsTabGreen else Color.LightGray),
                textAlign = TextAlign.Center
            )
        }
    )
}

/**
 * hasSelectedContacts is fixed when the object is constructed, so enabling the second tab needs a
 * new instance.
 */
class ContactsTabsContent(
    private val hasSelectedContacts: Boolean,
    private val selectedTabIndex: MutableState<Int>,
    private val addMode: MutableState<Int>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Index 0 and index 1 both count as the add tab, so with addMode 1 a click sets the index
        // to 1.
        Tab(
            selected = selectedTabIndex.value != 2,
            onClick = {
                // Return to the tab of the current add mode
                selectedTabIndex.value = addMode.value
            },
            text = { Text("הוספת איש קשר") },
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
                    color = if (hasSelectedContacts) ManagementSelectedContactsTabGreen else Color.LightGray,
                    textAlign = TextAlign.Center,
                )
            },
        )
    }
}
