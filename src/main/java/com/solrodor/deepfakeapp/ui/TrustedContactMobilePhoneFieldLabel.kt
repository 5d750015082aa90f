/*
 * Field label reading "mobile phone number" in Hebrew; full width lets the right alignment pin it
 * to the right edge.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal val TrustedContactMobilePhoneFieldLabel: @Composable () -> Unit = { Text("מספר טלפון נייד", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Right) }
