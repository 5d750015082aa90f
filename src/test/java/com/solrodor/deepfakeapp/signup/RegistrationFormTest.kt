package com.solrodor.deepfakeapp.signup

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.solrodor.deepfakeapp.AppHost
import com.solrodor.deepfakeapp.stubs.BackendState
import com.solrodor.deepfakeapp.ui.LandingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The registration form, its field checks, the duplicate national id and leaving. */
@RunWith(RobolectricTestRunner::class)
class RegistrationFormTest {
    /**
     * Order 0 makes AppHost the outer rule, so it is set up before the activity rule at order 1
     * launches the activity.
     */
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<LandingActivity>()

    @Before fun openForm() {
        grantAllCriticalPermissions()
        compose.onNodeWithText("הרשמה").performClick()
    }

    private fun refused(message: String) {
        // If the message is not shown within 10 s, waitForText fails and lists the texts on
        // screen; the dialog is then closed so the next submitForm starts from the form.
        compose.waitForText(message)
        compose.onNodeWithText("אישור").performClick()
    }

    // Each check stops "המשך" before anything is sent, in the form's order; over-long input is dropped.
    @Test fun eachBadFieldStopsContinueWithItsMessage() {
        compose.onNodeWithText("שם מלא").performTextInput("א".repeat(61))
        compose.onNodeWithText("כינוי לטלפון").performTextInput("ב".repeat(61))
        // The 61-letter nickname is not shown at all, so input over the limit is dropped, not cut
        // short.
        compose.onAllNodesWithText("ב".repeat(61)).assertCountEquals(0)
        // A null name keeps the field as typed; the 61-letter name was dropped, so the field is
        // empty and the name check refuses.
        compose.submitForm(name = null)
        refused("יש להזין שם מלא")

        // From here the name is the valid default, and the confirmation takes the same bad e-mail,
        // so only the e-mail format fails.
        compose.submitForm(email = "dana@example")
        refused("כתובת הדוא\"ל אינה תקינה")

        compose.submitForm(confirmEmail = "dana2@example.com")
        refused("כתובות הדוא\"ל אינן זהות")
        // After the dialog closes, the mismatch stays as a field error under the inputs.
        assertTrue("the mismatch stays marked under the fields", compose.shows("כתובות הדוא\"ל אינן זהות"))
        compose.onNodeWithText("dana2@example.com").performTextReplacement("Dana@Example.com")
        assertFalse("an edit clears the mismatch", compose.shows("כתובות הדוא\"ל אינן זהות"))

        compose.submitForm(email = null, confirmEmail = null, nationalId = "12345678")
        refused("תעודת זהות חייבת להכיל 9 ספרות")

        // The national id is back to its 9-digit default, so only the phone fails: "031234567"
        // does not start with 05.
        compose.submitForm(email = null, confirmEmail = null, phone = "031234567")
        refused("מספר הטלפון חייב להתחיל ב־05 ולהכיל בדיוק 10 ספרות")
        assertTrue("nothing reached the server", host.state.flashCalls.isEmpty())

        // With every field right (the confirmation matches whatever its case) the phone check starts.
        compose.submitForm(email = null, confirmEmail = null, phone = "050-123 4567")
        compose.waitForText("מתבצעת בדיקת אימות לטלפון מס׳ 0501234567")
        // single() also checks that exactly one request was sent; 0501234567 reaches the server as
        // +972 followed by 501234567.
        assertEquals("+972501234567", host.state.flashCalls.values.single().phone)
    }

    // A registered national id asks first; "לא" withdraws, "כן" registers a second account with it.
    @Test fun duplicateNationalIdIsConfirmedBeforeRegistering() {
        host.state.accounts["u-old"] = BackendState.Account("u-old", "old@example.com", "pw", "ישן", NATIONAL_ID)
        compose.submitForm()
        compose.waitForText("תעודת הזהות שהזנת כבר רשומה במערכת. האם להמשיך בהרשמה?")
        compose.onNodeWithText("לא").performClick()
        assertFalse(compose.shows("תעודת הזהות שהזנת כבר רשומה"))
        assertTrue(host.state.flashCalls.isEmpty())

        // All nulls keep the values already typed, so the same form with the duplicate id is sent
        // again.
        compose.submitForm(name = null, email = null, nationalId = null, phone = null)
        compose.waitForText("תעודת הזהות שהזנת כבר רשומה במערכת. האם להמשיך בהרשמה?")
        compose.onNodeWithText("כן").performClick()
        compose.ringFromGateway(host)
        compose.onNodeWithText("אישור").performClick()
        compose.waitForText("אנשי קשר לאימות")
        // Leaving out "u-old" must leave exactly one account with the id, the new one with EMAIL.
        assertEquals(listOf(EMAIL), host.state.accounts.values.filter { it.nationalId == NATIONAL_ID && it.userId != "u-old" }.map { it.email })
    }

    @Test fun exitAsksBeforeLeavingTheForm() {
        compose.onNodeWithText("יציאה").performClick()
        compose.waitForText("האם לצאת מתהליך ההרשמה")
        // Both the form and the dialog show this text, and onLast takes the dialog's button.
        compose.onAllNodesWithText("המשך").onLast().performClick()
        assertFalse(compose.shows("האם לצאת מתהליך ההרשמה"))
        compose.onNodeWithText("שם מלא").assertExists()

        compose.onNodeWithText("יציאה").performClick()
        // Index 1 is the second node with the exit text, the dialog's confirm button.
        compose.onAllNodesWithText("יציאה")[1].performClick()
        compose.waitForText("כניסה למשתמש רשום")
    }
}
