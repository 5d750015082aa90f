package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ImpostorAlertContactsScreenLambda14 {
    /**
     * Confirm label as button content; shares its text with Lambda16 but is a separate instance.
     */
    val INSTANCE: @Composable RowScope.() -> Unit = {
        Text(
            /* text = */ "אישור",
        )
    }
}
