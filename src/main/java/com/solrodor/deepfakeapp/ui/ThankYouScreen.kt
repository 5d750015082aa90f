/*
 * Shows the Hebrew "Thank you" screen after registration, with a success line and a full-width
 * button that calls onGoToLogin.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solrodor.deepfakeapp.ui.components.RtlText

/** The last step of the registration; "מעבר לכניסה" leads to the sign-in. */
@Composable
fun ThankYouScreen(onGoToLogin: () -> Unit) {
    // The arguments follow the order UserScreen uses for its exit label, exit callback and enabled
    // flag. Here the label is empty and the flag is false, with onGoToLogin in the callback
    // position.
    PublicFlowScaffold("תודה", "", onGoToLogin, false, PaddingValues(16.dp)) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            RtlText("ההרשמה הושלמה בהצלחה.", Modifier.fillMaxWidth())
            // Its label comes from the shared GoToLoginButtonLabel slot, so the text is defined in
            // one place.
            Button(
                onClick = onGoToLogin,
                modifier = Modifier.fillMaxWidth(),
                content = GoToLoginButtonLabel.content
            )
        }
    }
}
