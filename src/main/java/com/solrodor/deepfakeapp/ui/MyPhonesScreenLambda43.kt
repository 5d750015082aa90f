/*
 * Provides a RowScope content lambda that renders one fixed escaped string, fitting a button's
 * content slot.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val `MyPhonesScreenLambda$43`: @Composable RowScope.() -> Unit = {
    Text("\u05d0\u05d9\u05e9\u05d5\u05e8")
}
