/*
 * Supplies a search icon as composable content, and the null content description marks it as
 * decorative for accessibility services.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object SafeContactsSearchIcon {
    fun content(): @Composable () -> Unit = { Icon(Icons.Default.Search, null) }
}
