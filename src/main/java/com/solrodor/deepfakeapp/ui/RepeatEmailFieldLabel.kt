/*
 * Supplies the label for the repeated email field, drawn full width and right-aligned.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal object RepeatEmailFieldLabel {
    lateinit var content: @Composable () -> Unit

    init {
        // The escaped ASCII quote sits inside the Hebrew abbreviation, while the change-details
        // button label uses the gershayim character instead.
        content = {
            Text(text = "הקלד שוב את אותו הדוא\"ל לאימות",
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Right)
        }
    }
}
