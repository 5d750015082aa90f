/*
 * Renders fixed Hebrew text at 13 sp with centered alignment; with no maxLines set the text may
 * wrap onto several lines, and the centering then keeps each wrapped line aligned to the middle of
 * the row.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

internal val PhoneLogShareCurrentButtonLabel: @Composable RowScope.() -> Unit = { Text("שתף רשומה נוכחית", fontSize = 13.sp, textAlign = TextAlign.Center) }
