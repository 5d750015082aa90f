package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Needs a RowScope caller. The label sits directly in that row.
 */
@Composable
internal fun RowScope.AddPhoneToDeviceButtonLabel() {
    Text("הוספת מספרי טלפון לאימות למכשיר זה")
}
