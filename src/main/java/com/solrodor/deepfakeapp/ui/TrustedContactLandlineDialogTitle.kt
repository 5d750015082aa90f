/*
 * Supplies a dialog title composable that shows a fixed Hebrew string through RtlText, with
 * fillMaxWidth so the text spans the whole title width.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.solrodor.deepfakeapp.ui.components.RtlText

internal val TrustedContactLandlineDialogTitle: @Composable () -> Unit = { RtlText("מספר טלפון נייח", Modifier.fillMaxWidth()) }
