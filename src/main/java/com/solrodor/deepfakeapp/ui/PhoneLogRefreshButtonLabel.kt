/*
 * Supplies fixed Hebrew text as row-scoped composable content for a button slot, with no size,
 * color or line limit overrides.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val PhoneLogRefreshButtonLabel: @Composable RowScope.() -> Unit = { Text("רענון") }
