/*
 * Draws the Hebrew label "close", callable only from a RowScope such as Button content.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object MyPhonesScreenLambda39 {
    @Composable
    @JvmName(name = "invoke")
    operator fun RowScope.invoke() {
        androidx.compose.material3.Text(text = "סגירה")
    }
}
