package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection

internal object ComposableSingletonsUserScreenKt6 {
    lateinit var `lambda-14`: @Composable () -> Unit

    init {
        // Unlike the other labels, this forces right-to-left text direction. copy keeps every
        // other field of the inherited LocalTextStyle.
        `lambda-14` = {
            Text(text = "אימות מספר טלפון",
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Right,
                style = LocalTextStyle.current.copy(textDirection = TextDirection.Rtl))
        }
    }
}
