package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.solrodor.deepfakeapp.deviceaddition.DeviceAdditionEntryContext
import com.solrodor.deepfakeapp.network.DeviceActionOptionDto
import com.solrodor.deepfakeapp.session.SessionManager
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private fun clearUnknownDeviceIncidentLoginState(
    context: Context,
    unknownDeviceMessageState: MutableState<String?>,
    unknownDeviceMinimizedIdState: MutableState<String?>
) {
    // Clears every key in this preferences file, not just the incident entry. apply() writes to
    // disk in the background.
    context
        .getSharedPreferences("verifro_unknown_device_phone_incident", Context.MODE_PRIVATE)
        .edit()
        .clear()
        .apply()

    unknownDeviceMessageState.value = null
    unknownDeviceMinimizedIdState.value = null
}

private fun clearGenericPreferredDeviceAction(
    context: Context,
    preferredDeviceAction: MutableState<String?>
) {
    context
        .getSharedPreferences("verifro_preferred_device_action", Context.MODE_PRIVATE)
        .edit()
        .clear()
        .apply()

    preferredDeviceAction.value = null
}

private fun keepCursorAtEnd(value: TextFieldValue): TextFieldValue {
    // Puts a collapsed cursor after the last character, for example at 5 for "hello".
    return value.copy(
        selection = TextRange(value.text.length)
    )
}

private fun isReenrollmentRequiredResponse(
    httpStatus: Int?,
    code: String?,
    message: String?
): Boolean {
    // Null or blank codes become "", which matches none of the known codes and falls through to
    // the status and body checks.
    val normalizedCode = code.orEmpty().trim().uppercase(Locale.US)

    if (
        normalizedCode == "REENROLLMENT_LOCKED" ||
        normalizedCode == "DEVICE_REENROLLMENT_REQUIRED" ||
        normalizedCode == "RESTORE_REENROLLMENT_REQUIRED" ||
        normalizedCode == "RE_ENROLLMENT_REQUIRED"
    ) {
        // A recognised re-enrollment code alone is not enough: it counts only when the status is
        // 409 or 423, so the same code on any other status returns false.
        return httpStatus == 409 || httpStatus == 423
    }

    // Without a recognised code, only a 409 or 423 response goes on to the body scan; every other
    // status is rejected here.
    if (httpStatus != 409 && httpStatus != 423) {
        return false
    }

    val text = message.orEmpty()

    // Fall back to scanning the raw response body for a re-enrollment code or flag
    return Regex(
        """\"code\"\s*:\s*\"(?:REENROLLMENT_LOCKED|DEVICE_REENROLLMENT_REQUIRED|RE_ENROLLMENT_REQUIRED|RESTORE_REENROLLMENT_REQUIRED)\"""",
        RegexOption.IGNORE_CASE
    ).containsMatchIn(text) ||
            Regex(
                """\"(?:reenrollment_locked|reenrollment_required)\"\s*:\s*true""",
                RegexOption.IGNORE_CASE
            ).containsMatchIn(text)
}

private fun parseDeviceActionOptions(
    json: JSONObject?
): List<DeviceActionOptionDto> {
    val array: JSONArray = json?.optJSONArray("actions") ?: return emptyList()
    val result = mutableListOf<DeviceActionOptionDto>()

    for (index in 0 until array.length()) {
        // Entries that are not objects, or that have a blank code or label, are skipped, so the
        // list may be shorter than the array or empty.
        val item = array.optJSONObject(index) ?: continue
        val code = item.optString("code").trim()
        val label = item.optString("label").trim()

        if (code.isNotBlank() && label.isNotBlank()) {
            result.add(
                DeviceActionOptionDto(
                    code = code,
                    label = label
                )
            )
        }
    }

    return result
}

private fun parseStringList(
    json: JSONObject?,
    key: String
): List<String> {
    val array: JSONArray = json?.optJSONArray(key) ?: return emptyList()
    val result = mutableListOf<String>()

    for (index in 0 until array.length()) {
        val value = array.optString(index).trim()
        // Keeps the first occurrence of each trimmed value in array order. The membership check is
        // linear per item, which suits short lists.
        if (value.isNotBlank() && value !in result) {
            result.add(value)
        }
    }

    return result
}

private fun loginErrorMessage(errorCode: String?, errorMessage: String?, httpStatus: Int? = null): String {
    // Hebrew text in the message is unchanged by uppercase(), so the Hebrew inactive check still
    // matches.
    val normalizedCode = (errorCode ?: "").uppercase()
    val normalizedMessage = (errorMessage ?: "").uppercase()

    // Inactive is tested before not-found in the when below, so a message that matches both shows
    // the inactive text. Any code or message containing "INACTIVE" counts, not only
    // "USER_INACTIVE".
    val isUserInactive =
        (httpStatus == 403 && normalizedCode.contains("USER_INACTIVE")) ||
                normalizedCode.contains("USER_INACTIVE") ||
                normalizedCode.contains("INACTIVE") ||
                normalizedMessage.contains("USER_INACTIVE") ||
                normalizedMessage.contains("INACTIVE") ||
                (normalizedMessage.contains("משתמש") && normalizedMessage.contains("לא פעיל"))

    // A 404 status alone is enough, and so is any message that holds both "EMAIL" and "NOT", which
    // also catches wording that is not about a missing user.
    val isUserNotFound =
        (httpStatus == 404) ||
                normalizedCode.contains("USER_NOT_FOUND") ||
                normalizedCode.contains("EMAIL_NOT_FOUND") ||
                normalizedCode.contains("EMAIL_NOT_EXISTS") ||
                normalizedCode.contains("EMAIL_DOES_NOT_EXIST") ||
                normalizedCode.contains("INVALID_CREDENTIALS") ||
                normalizedCode.contains("INVALID_LOGIN") ||
                normalizedMessage.contains("USER_NOT_FOUND") ||
                normalizedMessage.contains("EMAIL_NOT_FOUND") ||
                normalizedMessage.contains("USER NOT FOUND") ||
                (normalizedMessage.contains("EMAIL") && normalizedMessage.contains("NOT")) ||
                normalizedMessage.contains("INVALID CREDENTIALS") ||
                normalizedMessage.contains("INVALID_CREDENTIALS")

    return when {
        isUserInactive ->
            "המשתמש אינו פעיל. לא ניתן להתחבר למערכת."

        isUserNotFound ->
            "כתובת המייל או הסיסמה אינם נכונים. נסה שנית"

        // The server text is shown as is only when neither flag matched and it is not blank.
        errorMessage.isNullOrBlank() ->
            "שגיאת התחברות"

        else ->
            errorMessage
    }
}

private fun showEmailNotVerifiedDialog(
    context: Context,
    loginMethod: MutableState<LoginMethod>,
    email: MutableState<TextFieldValue>,
    passwordLoginEmailSuggestion: MutableState<String?>,
    passwordLoginSecondaryHint: MutableState<String?>,
    rememberMe: MutableState<Boolean>,
    password: MutableState<TextFieldValue>,
    loading: MutableState<Boolean>,
    showVerificationRequiredDialog: MutableState<Boolean>,
    verificationRequiredTitle: MutableState<String?>,
    verificationRequiredMessage: MutableState<String?>,
    resolvedEmail: String?,
    secondaryHint: String?
) {
    // An email from the server wins. The typed field is used only for email and password login,
    // and blank gives null.
    val safeEmail = when {
        !resolvedEmail.isNullOrBlank() -> {
            resolvedEmail.trim().lowercase()
        }

        loginMethod.value == LoginMethod.EMAIL_PASSWORD -> {
            email.value.text.trim().lowercase().takeIf { it.isNotBlank() }
        }

        else -> {
            null
        }
    }

    passwordLoginEmailSuggestion.value = safeEmail
    passwordLoginSecondaryHint.value = secondaryHint?.trim()?.takeIf { it.isNotBlank() }

    // The saved email and the field are replaced only when an email is known. The field's cursor
    // goes to the end.
    if (!safeEmail.isNullOrBlank()) {
        SessionManager.saveLastLoginEmail(context, safeEmail)
        email.value = TextFieldValue(safeEmail, TextRange(safeEmail.length))
    }

    // The typed password is cleared unless remember-me is on.
    if (!rememberMe.value) {
        password.value = TextFieldValue("", TextRange(0))
    }

    loading.value = false
    showVerificationRequiredDialog.value = true
    verificationRequiredTitle.value = "כתובת המייל אינה מאומתת"
    verificationRequiredMessage.value =
        "כתובת המייל טרם אומתה. לחץ על \u201eאישור\u201d לקבלת מייל אימות. לא ניתן להתחבר לפני האימות"
}
