package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsUserScreenKt3 {
    lateinit var `lambda-11`: @Composable RowScope.() -> Unit

    init {
        // Same shape as the other row-scoped label. Only the string differs.
        `lambda-11` = {
            Text(text = "אישור")
        }
    }
}
