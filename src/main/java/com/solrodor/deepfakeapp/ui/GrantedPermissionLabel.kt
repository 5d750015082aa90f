/*
 * Draws a row label whose color depends on the permission state, so it recomposes when that state
 * changes. It is light gray until permission is granted. After that, Color.Unspecified lets the
 * inherited text color apply.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
private fun RowScope.GrantedPermissionLabel(
    contactsPermissionGranted: MutableState<Boolean>
) {
    Text(
        text = "מרשימת אנשי הקשר",
        color = (if (contactsPermissionGranted.value) Color.Unspecified else Color.LightGray)
    )
}
