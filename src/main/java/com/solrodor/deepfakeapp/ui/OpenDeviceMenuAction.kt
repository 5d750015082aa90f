/*
 * Click action that opens the device menu by setting the shared expanded flag to true through
 * setDeviceMenuExpanded.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

internal class OpenDeviceMenuAction(
    private val deviceMenuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setDeviceMenuExpanded(deviceMenuExpanded, true)
    }
}
