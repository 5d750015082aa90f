package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Confirm-button label; the RowScope receiver lets it fill a Material3 button content slot.
 */
internal object ImpostorAlertContactsScreenLambda7 {
    @JvmField
    val `lambda-15`: @Composable RowScope.() -> Unit = {
        Text(text = "אישור")
    }
}
