package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/**
 * Greys the label while the contacts permission is missing; otherwise the theme color is used.
 */
private class PermissionButtonLabel(
    private val contactsPermissionGranted: MutableState<Boolean>
) : (@Composable RowScope.() -> Unit) {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            text = "מרשימת אנשי הקשר",
            color = if (contactsPermissionGranted.value) Color.Unspecified else Color.LightGray
        )
    }
}
