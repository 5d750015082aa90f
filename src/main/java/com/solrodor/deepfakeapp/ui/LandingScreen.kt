/*
 * Shows the first screen of the public flow: two full-width buttons centred on the page. The
 * filled button passes control to onLogin and the outlined one to onRegister, and the screen keeps
 * no state of its own.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The start screen: sign-in for a registered user, or sign-up.
 */
@Composable
fun LandingScreen(
    onLogin: () -> Unit,
    onRegister: () -> Unit
) {
    // The scaffold's own button is hidden, so its empty text and no-op click are never used; both
    // choices sit in the content slot instead.
    PublicFlowScaffold(title = "וריפרו", buttonText = "", onButtonClick = {}, showButton = false) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Both buttons use ChoiceBlue, the filled one as its container colour and the outlined
            // one as its text colour.
            Button(
                onClick = onLogin,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = ChoiceBlue),
                content = RegisteredUserLoginButtonLabel
            )
            Spacer(modifier = Modifier.height(16.dp))
            OutlinedButton(onClick = onRegister, modifier = Modifier.fillMaxWidth()) {
                Text("הרשמה", color = ChoiceBlue)
            }
        }
    }
}
