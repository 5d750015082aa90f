package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal object ComposableSingletonsUserScreenKt12 {
    lateinit var `lambda-6`: @Composable () -> Unit

    init {
        // TextAlign.Right, not End, so the label hugs the right edge whatever the layout
        // direction.
        `lambda-6` = {
            Text(text = "טלפון נייד",
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Right)
        }
    }
}
