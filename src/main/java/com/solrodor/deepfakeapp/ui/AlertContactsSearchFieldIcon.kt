/*
 * Provides the default Material search icon as a composable for a field's icon slot.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object AlertContactsSearchFieldIcon {
    /**
     * A null contentDescription marks the icon as decorative for accessibility services.
     */
    val INSTANCE: @Composable () -> Unit = {
        Icon(
            /* imageVector = */ Icons.Default.Search,
            /* contentDescription = */ null,
        )
    }
}
