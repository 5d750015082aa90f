/*
 * Dialog body confirming, in Hebrew, that the contact was removed from the verification contact
 * list, drawn full width.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.solrodor.deepfakeapp.ui.components.RtlText

internal val TrustedContactRemovedDialogText: @Composable () -> Unit = { RtlText("איש הקשר הוסר בהצלחה מרשימת אנשי הקשר לאימות.", Modifier.fillMaxWidth()) }
