/*
 * Supplies a fixed Hebrew Text label as a RowScope lambda, the shape a button's content slot
 * takes.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object GoToLoginButtonLabel {
    @JvmField
    val content: @Composable RowScope.() -> Unit = { Text("מעבר לכניסה") }
}
