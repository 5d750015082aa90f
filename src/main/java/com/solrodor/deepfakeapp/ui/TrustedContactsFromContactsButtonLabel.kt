/*
 * Button content reading "from the contacts list" in Hebrew, for a button content slot that takes
 * a RowScope receiver.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val TrustedContactsFromContactsButtonLabel: @Composable RowScope.() -> Unit = {
    Text("מרשימת אנשי הקשר")
}
