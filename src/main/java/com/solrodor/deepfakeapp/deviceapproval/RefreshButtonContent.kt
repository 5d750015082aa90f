/*
 * Builds the inner row of a refresh button: a fixed text label, preceded by an 18 dp spinner and
 * an 8 dp gap while isRefreshing is true.
 */
package com.solrodor.deepfakeapp.deviceapproval

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Returns a lambda instead of being a composable, so callers can pass the result straight into a
 * button's RowScope content slot.
 */
internal fun refreshButtonContent(isRefreshing: Boolean): @Composable RowScope.() -> Unit = {
    if (isRefreshing) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(8.dp))
    }
    Text("בדיקה מחדש")
}
