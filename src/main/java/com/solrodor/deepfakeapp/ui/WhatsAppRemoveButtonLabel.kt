/*
 * Supplies the device-removal confirm button's content, which shows a sending text while a request
 * runs.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The state is read inside the lambda, so the label recomposes whenever the removing flag changes.
 */
private fun whatsAppRemoveButtonLabel(
    removing: MutableState<Boolean>
): @Composable RowScope.() -> Unit = {
                                                                Text(if (removing.value) "שולח..." else "כן")
}
