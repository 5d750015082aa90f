package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.SaveButtonContent(
    isSavingState: MutableState<Boolean>,
    isPhoneVerificationInProgressState: MutableState<Boolean>
) {
    // Shows the spinner in either busy state, the same two flags that make NextClickHandler ignore
    // taps.
    if (isSavingState.value || isPhoneVerificationInProgressState.value) {
        // 22dp with a 2dp stroke keeps the spinner small enough to fit the button row.
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
    } else {
        Text("המשך")
    }
}
