package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * "Share all as a spreadsheet file" label. It uses the same 13sp size and centring as PhoneLogShareCurrentButtonLabel, so
 * the paired buttons look alike.
 */
internal val PhoneLogShareAllButtonLabel: @Composable RowScope.() -> Unit = { Text("שתף הכל בקובץ גיליון", fontSize = 13.sp, textAlign = TextAlign.Center) }
