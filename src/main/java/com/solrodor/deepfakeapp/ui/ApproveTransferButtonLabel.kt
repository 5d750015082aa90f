package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ApproveTransferButtonLabel {
    @Composable
    @JvmName(name = "invoke")
    operator fun RowScope.invoke() {
        // RowScope receiver lets this fill a button's content slot; label reads "confirm
        // transfer".
        androidx.compose.material3.Text(text = "אשר העברה")
    }
}
