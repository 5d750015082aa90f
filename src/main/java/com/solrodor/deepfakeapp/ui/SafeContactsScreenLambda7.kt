package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SafeContactsScreenLambda7 {
    /**
     * "Confirm" text for a button slot, which takes a RowScope receiver.
     */
    fun `-lambda-7`(): @Composable RowScope.() -> Unit = { Text("אישור") }
}
