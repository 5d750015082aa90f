/*
 * Provides a Hebrew label as RowScope composable content for the from-contacts button.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object AlertContactsFromContactsButtonLabel {
    val INSTANCE: @Composable RowScope.() -> Unit = {
        Text(
            /* text = */ "מרשימת אנשי הקשר",
        )
    }
}
