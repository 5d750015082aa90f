package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.Composable

internal object SafeContactsScreenLambda8 {
    /**
     * Empty composable. It draws nothing wherever a slot requires some content.
     */
    fun `-lambda-8`(): @Composable () -> Unit = @Composable {
    }
}
