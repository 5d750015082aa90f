package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ImpostorAlertContactsScreenLambda18 {
    /**
     * Second manual-entry button label; keep it matching Lambda17.
     */
    val INSTANCE: @Composable RowScope.() -> Unit = {
        Text(
            /* text = */ "הזנה ידנית",
        )
    }
}
