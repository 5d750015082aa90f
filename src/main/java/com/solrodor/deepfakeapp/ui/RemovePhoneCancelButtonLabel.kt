/*
 * Provides a RowScope content lambda with one fixed escaped label; MyPhonesScreenLambda$4 holds
 * the same escapes, and each copy changes on its own.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val RemovePhoneCancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("\u05d1\u05d9\u05d8\u05d5\u05dc")
}
