/*
 * Holds one composable lambda, assigned once in init, that draws the registration exit warning
 * stretched to full width and right-aligned, so the Hebrew sits at the right edge.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal object RegistrationExitDialogText {
    lateinit var content: @Composable () -> Unit

    init {
        content = {
            Text(text = "הפרטים שהזנת לא נשמרו. האם לצאת מתהליך ההרשמה?\u200F",
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Right)
        }
    }
}
