/*
 * Renders fixed Hebrew text followed by a ⏭ symbol at 12 sp, limited to one line so the label
 * cannot wrap inside a narrow row.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val PhoneLogFirstEventButtonLabel: @Composable RowScope.() -> Unit = { Text("ראשון ⏭", fontSize = 12.sp, maxLines = 1) }
