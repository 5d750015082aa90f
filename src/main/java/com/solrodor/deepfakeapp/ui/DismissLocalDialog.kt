/*
 * Hides a local dialog by writing false into the shared visibility state.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

private class DismissLocalDialog(
    private val localDialogVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        localDialogVisible.value = false
    }
}
