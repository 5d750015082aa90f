/*
 * Holds the cancel label as a RowScope lambda for a Material3 button's content slot.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object RegistrationCancelButtonLabel {
    lateinit var content: @Composable RowScope.() -> Unit

    init {
        content = {
            Text(text = "ביטול")
        }
    }
}
