/*
 * Picks the button label from startingEnrollment: "Starting..." while it is true, otherwise "Start
 * verification".
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun StartEnrollmentLabel(startingEnrollment: MutableState<Boolean>) {
    val label = if (isStartingEnrollment(startingEnrollment)) "מתחיל..." else "התחלת אימות"
    Text(label)
}
