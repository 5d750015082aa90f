/*
 * Dialog body, in Hebrew, saying the shown number is a landline and that a mobile number must be
 * entered, drawn full width.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.solrodor.deepfakeapp.ui.components.RtlText

internal val TrustedContactLandlineDialogText: @Composable () -> Unit = { RtlText("מס׳ הטלפון המוצג הוא של טלפון נייח. עליך להכניס מס׳ טלפון של נייד", Modifier.fillMaxWidth()) }
