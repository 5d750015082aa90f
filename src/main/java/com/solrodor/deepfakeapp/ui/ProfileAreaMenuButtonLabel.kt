/*
 * Draws the ☰ glyph in bold at 28 sp as row-scoped content; its white color is fixed rather than
 * taken from the theme, so its contrast depends on the background the enclosing button draws.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val ProfileAreaMenuButtonLabel: @Composable RowScope.() -> Unit = { Text("☰", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold) }
