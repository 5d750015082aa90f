/*
 * Field label reading "full name" in Hebrew, stretched to full width so the right alignment pins
 * it to the field's right edge.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal val TrustedContactFullNameFieldLabel: @Composable () -> Unit = { Text("שם מלא", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Right) }
