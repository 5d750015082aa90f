/*
 * Dialog title reading "adding a mobile number for verification" in Hebrew, drawn full width
 * through RtlText.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.solrodor.deepfakeapp.ui.components.RtlText

internal val TrustedContactMobileNumberDialogTitle: @Composable () -> Unit = { RtlText("הוספת מספר נייד לאימות", Modifier.fillMaxWidth()) }
