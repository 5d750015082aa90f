/*
 * Draws the Hebrew label "cancel", callable only from a RowScope such as Button content.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object MyPhonesScreenLambda30 {
    @Composable
    @JvmName(name = "invoke")
    operator fun RowScope.invoke() {
        androidx.compose.material3.Text(text = "ביטול")
    }
}
