/*
 * Returns composable content that draws nothing, for slots that need a value.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.Composable

internal object SafeContactsEmptySlot {
    fun content(): @Composable () -> Unit = @Composable {
    }
}
