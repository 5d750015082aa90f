/*
 * Gives a screen's back navigation a right-pointing forward arrow, labelled "חזור" for
 * accessibility services.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val PersonalDetailsBackIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowForward, "חזור")
}
