/*
 * Holds two RowScope slot lambdas that match Material button content parameters, plus a plain
 * empty-state message slot.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val nextButtonContent: @Composable RowScope.() -> Unit = {
    Text("→", fontSize = 28.sp)
}

internal val retryButtonContent: @Composable RowScope.() -> Unit = {
    Text("נסה שוב")
}

internal val emptyNotificationsContent: @Composable () -> Unit = {
    Text("אין כרגע התראות או משימות פתוחות.", modifier = Modifier.padding(18.dp), textAlign = TextAlign.Center)
}
