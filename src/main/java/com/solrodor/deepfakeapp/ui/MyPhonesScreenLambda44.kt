/*
 * Offers a composable lambda that draws one fixed escaped string across the full width, aligned to
 * the right.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

/**
 * Unlike the RowScope labels, this lambda has no receiver, so it fits slots typed as a plain
 * composable () -> Unit.
 */
internal val `MyPhonesScreenLambda$44`: @Composable () -> Unit = {
    Text(
        "\u05d4\u05d5\u05d3\u05e2\u05d4",
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Right
    )
}
