package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsUserScreenKt2 {
    lateinit var `lambda-10`: @Composable RowScope.() -> Unit

    init {
        // Bare text with no modifier. The enclosing row sets its size and placement.
        `lambda-10` = {
            Text(text = "ביטול")
        }
    }
}
