/*
 * Supplies a Refresh icon with the Hebrew content description "רענן" for reload actions.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val PersonalDetailsReloadIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, "רענן")
}
