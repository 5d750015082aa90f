package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal object ComposableSingletonsUserScreenKt13 {
    lateinit var `lambda-7`: @Composable () -> Unit

    init {
        // Full width is needed here: without it the text wraps to its own size and right alignment
        // has no effect.
        `lambda-7` = {
            Text(text = "כינוי לטלפון",
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Right)
        }
    }
}
