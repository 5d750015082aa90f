/*
 * Composable tab label that shows fixed, centered text. It is colored
 * ManagementSelectedContactsTabGreen when contacts are selected and light gray otherwise. The flag
 * is fixed for each instance.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign

class SelectedContactsTabLabel(
    private val hasSelectedContacts: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = "אנשי קשר לאימות שנבחרו",
            color = if (hasSelectedContacts) ManagementSelectedContactsTabGreen else Color.LightGray,
            textAlign = TextAlign.Center,
        )
    }
}
