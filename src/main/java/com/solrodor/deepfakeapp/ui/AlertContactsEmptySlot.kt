/*
 * Holds a composable lambda that emits nothing, for any slot that must be filled but should show
 * no content.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.Composable

internal object AlertContactsEmptySlot {
    @JvmField
    val content: @Composable () -> Unit = { }
}
