/*
 * A click handler that passes false to setShowAddDialog first and then calls onBack.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

internal class HideAddDialogAndBack(private val onBack: () -> Unit, private val showAddDialog: MutableState<Boolean>) :
    () -> Unit {
    override fun invoke() {
        setShowAddDialog(showAddDialog, false)
        onBack()
    }

}
