/*
 * Edits the signed-in profile's name, email and phone and saves them through
 * ProfileRepository.updateProfile. The fields are local state, copied from the profile whenever
 * the profile object changes. The save button validates the input first. A phone that differs from
 * the stored one, after normalizePhone on both, goes through a confirmation dialog before saving;
 * otherwise the save runs directly. Saving runs in a coroutine under isSaving, and on success
 * calls onReload so the parent can supply a fresh profile, which copies into the fields again.
 * Every result becomes a message shown in a one-button dialog.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.solrodor.deepfakeapp.network.ProfileResponse
import com.solrodor.deepfakeapp.profile.ProfileRepository
import kotlinx.coroutines.launch

/**
 * Personal details: shows the signed-in profile and saves changes with updateProfile. A changed
 * phone number is confirmed first, under the phone-verification title.
 */
@Composable
fun PersonalDetailsScreen(
    profile: ProfileResponse?,
    onBack: () -> Unit,
    onMenuClick: () -> Unit,
    onReload: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One repository per context, so recomposition does not rebuild it.
    val repository = remember(context) { ProfileRepository(context) }
    var fullName by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phoneNumber by remember { mutableStateOf("") }
    var isSaving by remember { mutableStateOf(false) }
    var showPhoneVerificationDialog by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    // The fields follow the loaded profile until it changes again (a refresh or a save).
    LaunchedEffect(profile) {
        // A null profile clears the fields. Any edits typed before a new profile arrives are
        // overwritten.
        fullName = profile?.full_name.orEmpty()
        email = profile?.email.orEmpty()
        phoneNumber = profile?.phone_number.orEmpty()
    }

    // Local helper that closes over the field state. Its callers run the validation before calling
    // it.
    fun save() {
        // Set before launching so both buttons disable at once, which blocks a second save while
        // one is in flight.
        isSaving = true
        scope.launch {
            // Each outcome becomes a message string. A thrown exception gives its own message, or
            // the generic failure text if that is null. A non-success response gives the failure
            // text with its code, for example "(400)".
            message = runCatching {
                // Name and email are trimmed. The phone goes through normalizePhone, the same
                // function used for the change check, so the saved value matches what was
                // compared.
                val response = repository.updateProfile(fullName.trim(), email.trim(), normalizePhone(phoneNumber))
                if (response.isSuccessful) {
                    // Runs before the message is set. A reloaded profile reaches the
                    // LaunchedEffect above and refreshes the fields.
                    onReload()
                    "הפרטים נשמרו בהצלחה"
                } else {
                    "שמירת הפרטים נכשלה (${response.code()})"
                }
            }.getOrElse { it.message ?: "שמירת הפרטים נכשלה" }
            // Runs after success or failure, because failures are caught above and never escape
            // the coroutine.
            isSaving = false
        }
    }

    ProfileAreaScaffold("פרטים אישיים", profile, false, onBack, onMenuClick) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                IconButton(onClick = onBack) { PersonalDetailsBackIcon() }
                // Disabled during a save, so a reload cannot replace the fields while the save is
                // in progress.
                IconButton(onClick = onReload, enabled = !isSaving) { PersonalDetailsReloadIcon() }
            }
            OutlinedTextField(
                value = fullName,
                onValueChange = { fullName = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("שם מלא") },
                singleLine = true
            )
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("דוא\"ל") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true
            )
            OutlinedTextField(
                value = phoneNumber,
                onValueChange = { phoneNumber = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("מספר טלפון נייד") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The checks run in order: blank name, then isMobilePhone, then a phone change. Only
            // unchanged, valid input saves straight away. The button is disabled with no profile,
            // so the comparison always has a loaded stored phone. Email gets no check beyond its
            // keyboard type.
            Button(
                onClick = {
                    when {
                        fullName.isBlank() -> message = "יש להזין שם מלא"
                        !isMobilePhone(phoneNumber) -> message = "מספר הטלפון חייב להתחיל ב־05 ולהכיל בדיוק 10 ספרות"
                        normalizePhone(phoneNumber) != normalizePhone(profile?.phone_number.orEmpty()) ->
                            showPhoneVerificationDialog = true
                        else -> save()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSaving && profile != null
            ) {
                Text(if (isSaving) "שומר..." else "שמירה")
            }
        }
    }

    // Confirm closes the dialog before saving. Cancel only closes it and keeps the typed number in
    // the field.
    if (showPhoneVerificationDialog) {
        AlertDialog(
            onDismissRequest = { showPhoneVerificationDialog = false },
            title = PersonalDetailsPhoneVerificationDialogTitle,
            text = { Text("מספר הטלפון השתנה. המספר החדש יידרש לאימות. לשמור את השינוי?") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showPhoneVerificationDialog = false
                        save()
                    },
                    content = ConfirmPhoneChangeButtonLabel
                )
            },
            dismissButton = {
                TextButton(onClick = { showPhoneVerificationDialog = false }, content = CancelPhoneChangeButtonLabel)
            }
        )
    }

    // Copied to a local val, because the delegated var cannot be smart-cast to non-null inside the
    // text lambda.
    val messageText = message
    if (messageText != null) {
        // An empty dismiss lambda leaves the confirm button as the only action. Either path clears
        // message to close the dialog.
        AlertDialog(
            onDismissRequest = { message = null },
            confirmButton = { TextButton(onClick = { message = null }) { Text("אישור") } },
            dismissButton = PersonalDetailsMessageDialogEmptyDismissButton,
            text = { Text(messageText) }
        )
    }
}
