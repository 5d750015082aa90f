/*
 * Draws the Hebrew label "cancel request"; its RowScope receiver limits calls to row-scoped slots
 * such as Button content.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object CancelPhoneRequestButtonLabel {
    @Composable
    @JvmName(name = "invoke")
    operator fun RowScope.invoke() {
        androidx.compose.material3.Text(text = "בטל בקשה")
    }
}
