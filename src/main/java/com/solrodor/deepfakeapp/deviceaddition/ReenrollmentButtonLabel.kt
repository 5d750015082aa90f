package com.solrodor.deepfakeapp.deviceaddition

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button label chosen once at construction; the workflow flag cannot change while this instance is
 * reused.
 */
private class ReenrollmentButtonLabel(
    private val isReenrollmentWorkflow: Boolean,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Hebrew label text; the re-enrollment branch differs from the ordinary continue label.
        Text(if (isReenrollmentWorkflow) "הפעלה מחדש" else "המשך")
    }
}
