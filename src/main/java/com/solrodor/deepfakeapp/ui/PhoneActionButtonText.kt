/*
 * Renders the given label as plain Text; the RowScope receiver limits calls to row content such as
 * a button body.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.PhoneActionButtonText(
    buttonText: String
) {
    Text(
        text = buttonText
    )
}
