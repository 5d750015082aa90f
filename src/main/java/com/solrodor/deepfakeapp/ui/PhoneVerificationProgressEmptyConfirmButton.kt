/*
 * Provides a composable that emits nothing, so it fills a slot without drawing a visible button.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.Composable

internal object PhoneVerificationProgressEmptyConfirmButton {
    lateinit var content: @Composable () -> Unit

    init {
        content = {
        }
    }
}
