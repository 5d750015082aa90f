/*
 * Draws the Hebrew label "cancel", the same text as MyPhonesScreenLambda30, inside a RowScope.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object MyPhonesScreenLambda33 {
    @Composable
    @JvmName(name = "invoke")
    operator fun RowScope.invoke() {
        androidx.compose.material3.Text(text = "ביטול")
    }
}
