/*
 * Supplies a search icon as composable content, built the same way as SafeContactsSearchIcon, and
 * the null description marks it as decorative.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object SelectedSafeContactsSearchIcon {
    fun content(): @Composable () -> Unit = { Icon(Icons.Default.Search, null) }
}
