/*
 * Supplies the Hebrew question asking whether to remove a verification contact.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.solrodor.deepfakeapp.ui.components.RtlText

internal val TrustedContactRemoveDialogText: @Composable () -> Unit = { RtlText("האם אתה בטוח להסיר איש קשר לאימות?\u200f", Modifier.fillMaxWidth()) }
