/*
 * Supplies the Material search icon as a composable lambda with no receiver. Its
 * contentDescription is null, so accessibility services give the icon no label.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object AlertContactsSearchLeadingIcon {
    @JvmField
    val content: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
        )
    }
}
