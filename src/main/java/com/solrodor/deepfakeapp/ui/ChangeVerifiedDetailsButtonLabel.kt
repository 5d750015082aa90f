/*
 * Holds a RowScope lambda, the receiver type that a Material3 button's content slot expects, which
 * shows one Hebrew Text as the button label.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ChangeVerifiedDetailsButtonLabel {
    lateinit var content: @Composable RowScope.() -> Unit

    init {
        content = {
            Text(text = "שינוי טלפון או דוא״ל ואימות מחדש")
        }
    }
}
