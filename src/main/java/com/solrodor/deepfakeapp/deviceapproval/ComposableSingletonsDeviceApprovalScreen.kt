package com.solrodor.deepfakeapp.deviceapproval

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

/**
 * Typed as RowScope receivers so they can fill a Row-based content slot, such as a button's, and
 * each lambda is a single shared instance.
 */
internal val lambda1 : @Composable RowScope.() -> Unit = {
    Text("אישור")
}

internal val lambda2 : @Composable RowScope.() -> Unit = {
    Text("חזרה")
}

internal val lambda3 : @Composable RowScope.() -> Unit = {
    Text("רענון")
}

internal val lambda4 : @Composable RowScope.() -> Unit = {
    Text("סגור")
}

internal val lambda5 : @Composable RowScope.() -> Unit = {
    Text("דחייה")
}

internal val lambda6 : @Composable RowScope.() -> Unit = {
    Text("ביטול")
}

internal val lambda7 : @Composable RowScope.() -> Unit = {
    Text("דחיית הבקשה")
}

/**
 * Renders nothing. Passing it fills a composable slot with empty content.
 */
internal val lambda8 : @Composable () -> Unit = {
}

/**
 * fillMaxWidth gives the text the whole width, so that TextAlign.Right has room to take effect.
 */
internal val lambda9 : @Composable () -> Unit = {
    Text(
        text = "דחיית בקשת המכשיר",
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Right
    )
}

internal val lambda10 : @Composable () -> Unit = {
    Text("סיבת הדחייה – לא חובה")
}
