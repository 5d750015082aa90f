/*
 * Shows the same literal as the add-phone confirm label, inside RowScope content.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.MyPhonesScreenLambda22() {
    Text("אישור")
}
