/*
 * Draws a button label in a RowScope. The text is LightGray while contactsPermissionGranted is
 * false. Once permission is granted, Color.Unspecified lets the text use its default color.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

class PermissionButtonLabel(
    private val contactsPermissionGranted: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = "מרשימת אנשי הקשר",
            color = if (contactsPermissionGranted.value) Color.Unspecified else Color.LightGray,
        )
    }
}
