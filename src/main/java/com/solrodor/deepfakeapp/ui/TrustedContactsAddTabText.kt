/*
 * Supplies Hebrew tab text whose TextAlign.Center keeps wrapped lines centred within the tab.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign

internal val TrustedContactsAddTabText: @Composable () -> Unit = { Text("הוספת אנשי קשר לאימות", textAlign = TextAlign.Center) }
