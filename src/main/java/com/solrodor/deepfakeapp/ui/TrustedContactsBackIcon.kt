/*
 * Supplies a RowScope lambda that draws the ArrowForward icon with a Hebrew content description,
 * which accessibility services read instead of the image.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val TrustedContactsBackIcon: @Composable RowScope.() -> Unit = { Icon(Icons.Default.ArrowForward, "חזור") }
