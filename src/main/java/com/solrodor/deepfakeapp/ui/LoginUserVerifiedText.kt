package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign

// Compose compiler-generated lambda cache.
private val LoginUserVerifiedText: @Composable () -> Unit =
    { Text("המשתמש אומת בהצלחה", modifier = Modifier.fillMaxWidth(), color = Color(0xFF188038), textAlign = TextAlign.Center) }
