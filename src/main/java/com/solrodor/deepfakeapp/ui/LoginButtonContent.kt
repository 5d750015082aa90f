/*
 * Builds the label shown inside the login button: while loading, a small spinner beside a status
 * text, otherwise a plain action text. Both are chosen from shared state holders read on each
 * recomposition.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class LoginButtonContent(
    private val simplifiedEntry: Boolean,
    private val isLoading: MutableState<Boolean>,
    private val reenrollmentLocked: MutableState<Boolean>,
    private val loginMethod: MutableState<LoginMethod>,
) {
    /**
     * This is a RowScope extension, so it can only be called inside a Row-like content lambda such
     * as a button's. Reading each MutableState value here makes Compose redraw the label when
     * loading, lock or method changes.
     */
    @Composable
    fun RowScope.LoginButtonContent() {
        if (isLoading.value) {
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text(
                    when {
                        // Branch order sets priority: a reenrollment lock wins over the login
                        // method. Any method other than phone number, biometric included, gets the
                        // generic loading text.
                        reenrollmentLocked.value -> "ממשיך..."
                        loginMethod.value == LoginMethod.PHONE_NUMBER -> "מאמת..."
                        else -> "טוען..."
                    }
                )
            }
        } else {
            Text(
                when {
                    reenrollmentLocked.value -> "עדכון נתוני הטלפון"
                    // simplifiedEntry only affects the idle label, and only for biometric or phone
                    // methods; email and password always falls through to the default text.
                    simplifiedEntry && loginMethod.value == LoginMethod.BIOMETRIC -> "התחבר באמצעות זיהוי ביומטרי"
                    simplifiedEntry && loginMethod.value == LoginMethod.PHONE_NUMBER -> "אימות וכניסה"
                    else -> "כניסה"
                }
            )
        }
    }
}
