package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.Composable

internal object ComposableSingletonsUserScreenKt5 {
    lateinit var `lambda-13`: @Composable () -> Unit

    init {
        // Draws nothing, so a slot given this lambda stays empty yet still receives a non-null
        // value.
        `lambda-13` = {
        }
    }
}
