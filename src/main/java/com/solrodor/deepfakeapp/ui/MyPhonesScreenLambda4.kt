/*
 * Defines a RowScope content lambda that shows one fixed label written as Unicode escapes.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val `MyPhonesScreenLambda$4`: @Composable RowScope.() -> Unit = {
    Text("\u05d1\u05d9\u05d8\u05d5\u05dc")
}
