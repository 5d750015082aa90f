/*
 * Search icon from the Material icon set; the null content description gives it no spoken label.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val TrustedContactsSearchIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, null) }
