package com.solrodor.deepfakeapp.ui.components

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection

/**
 * Hebrew text laid out right to left and aligned right, whatever the surrounding layout direction.
 */
@Composable
fun RtlText(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        textAlign = TextAlign.Right,
        style = LocalTextStyle.current.copy(textDirection = TextDirection.Rtl)
    )
}
