package com.solrodor.deepfakeapp.ui

// Builds the text of the unknown-device incident entry message from its cleaned parts.
internal fun buildUnknownDeviceIncidentEntryMessage(
    title: String,
    phoneNumber: String,
    phoneRole: String,
    expectedDeviceDescription: String,
    fallbackMessage: String
): String {
    // A null result from cleaning falls back to the default Hebrew title, so cleanTitle is never
    // null and the message always starts with text.
    val cleanTitle = (cleanUnknownDeviceIncidentText(title) ?: "זוהה שימוש במספר ממכשיר לא מוכר")
    val cleanPhone = cleanUnknownDeviceIncidentText(phoneNumber)
    val phoneRoleLabel =
        unknownDeviceIncidentPhoneRoleLabel(phoneRole)
    val cleanExpectedDeviceDescription = cleanUnknownDeviceIncidentText(expectedDeviceDescription)
    val cleanFallbackMessage = cleanUnknownDeviceIncidentText(fallbackMessage)

    return buildString {
        append(cleanTitle)
        // Each optional part is skipped when cleaning returns null.
        if (cleanPhone != null) {
            append("\n\nמספר הטלפון: ")
            append(
                formatPhoneForLoginDisplay(
                    phone = cleanPhone
                )
            )
        }
        phoneRoleLabel?.let { label ->
            append("\nסוג המספר: ")
            append(label)
        }
        cleanExpectedDeviceDescription?.let { deviceDescription ->
            append("\nהמכשיר שאליו המספר משויך: ")
            append(deviceDescription)
        }
        append("\n\nהמכשיר שממנו בוצעה השיחה אינו מוכר ואינו מאושר בחשבון וריפרו")
        append("\nעד להשלמת תהליך מאובטח, שיחות ממנו עשויות להיות מסומנות באדום כחשד לשימוש בלתי מורשה או להתחזות.")
        // The fallback text is appended only when it does not already contain the title, ignoring
        // case, so the same sentence is not shown twice.
        if (
            cleanFallbackMessage != null &&
            !cleanFallbackMessage.contains(cleanTitle, ignoreCase = true)
        ) {
            append("\n\n")
            append(cleanFallbackMessage)
        }
        append("\n\nמה ברצונך לעשות?\u200f")
    }
}
