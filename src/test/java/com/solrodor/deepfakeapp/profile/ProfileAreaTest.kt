package com.solrodor.deepfakeapp.profile

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import com.solrodor.deepfakeapp.AppHost
import com.solrodor.deepfakeapp.session.AuthRepository
import com.solrodor.deepfakeapp.stubs.BackendState
import com.solrodor.deepfakeapp.ui.LandingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The profile area after signing in, its home, menu, contacts and personal details. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProfileAreaTest {
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<LandingActivity>()

    // Home with the user's name, a menu screen and back home, exit after confirming.
    @Test fun homeMenuBackAndLogout() {
        compose.signIn(host)
        compose.openFromMenu("פרטים אישיים")
        compose.waitForText("שם מלא")
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("הוספת איש קשר")
        compose.onNodeWithText("יציאה").performClick()
        compose.onNodeWithText("התנתק").performClick()
        compose.waitForText("הרשמה")
        assertNull(AuthRepository.getToken())
    }

    // The personal area adds a trusted contact; a blank name can't be sent.
    @Test @Config(qualifiers = "w320dp-h891dp") fun personalAreaAddsTrustedContact() {
        compose.signIn(host)
        compose.onNodeWithText("הוספת איש קשר").performClick()
        compose.onNodeWithText("מספר טלפון").performTextReplacement("0529876543")
        compose.onNodeWithText("הוספה").assertIsNotEnabled()
        compose.onNodeWithText("שם איש הקשר").performTextReplacement("יוסי")
        // The dialog closes once the server has saved the contact, which then shows in the list.
        compose.clickAndWaitUntil(compose.onNodeWithText("הוספה"), "closed") { compose.onAllNodesWithText("הוספת איש קשר לאימות").fetchSemanticsNodes().isEmpty() }
        compose.waitForText("0529876543")
        assertEquals(listOf("יוסי" to "0529876543"), host.state.trustedContacts["u1"]!!.map { it.name to it.phone })
    }

    // A failed save shows the server's reason (it is stored as the screen's error message).
    @Test @Config(qualifiers = "w320dp-h891dp") fun personalAreaShowsFailedSave() {
        host.state.trustedContacts["u1"] = mutableListOf(BackendState.TrustedContact("c1", "יוסי", "0529876543"))
        compose.signIn(host)
        compose.onNodeWithText("הוספת איש קשר").performClick()
        compose.onNodeWithText("שם איש הקשר").performTextReplacement("יוסי שני")
        compose.onNodeWithText("מספר טלפון").performTextReplacement("0529876543")
        compose.clickAndWaitForText(compose.onNodeWithText("הוספה"), "שגיאה: איש הקשר כבר קיים ברשימה")
    }

    // Trusted contacts management: add by hand, then remove.
    @Test fun managementAddsByHandAndRemoves() {
        compose.signIn(host)
        compose.openFromMenu("אנשי קשר לאימות")
        compose.onAllNodesWithText("הוספה ידנית").onLast().performClick()
        compose.onNodeWithText("שם").performTextInput("רות")
        compose.onNodeWithText("טלפון").performTextInput("052-111-2233")
        compose.onNodeWithText("הוספה").performClick()
        compose.waitForText("איש הקשר נוסף")
        assertEquals(listOf("0521112233"), host.state.trustedContacts["u1"]!!.map { it.phone })
        compose.onNodeWithText("אישור").performClick()
        compose.onAllNodesWithText("אנשי קשר לאימות").onLast().performClick()
        compose.onNodeWithText("הסר").performClick()
        compose.onNode(hasText("הסר") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForText("איש הקשר הוסר")
        assertEquals(0, host.state.trustedContacts["u1"]!!.size)
    }

    // The mobile-number rule of the manual add: a landline is refused before anything is sent.
    @Test fun managementRefusesLandline() {
        compose.signIn(host)
        compose.openFromMenu("אנשי קשר לאימות")
        compose.onAllNodesWithText("הוספה ידנית").onLast().performClick()
        compose.onNodeWithText("שם").performTextInput("משרד")
        compose.onNodeWithText("טלפון").performTextInput("031234567")
        compose.onNodeWithText("הוספה").performClick()
        compose.waitForText("מספר הטלפון חייב להתחיל ב־05 ולהכיל בדיוק 10 ספרות")
        assertNull(host.state.trustedContacts["u1"])
    }

    // Impostor-alert contacts: add by hand up to the account's limit.
    @Test fun impostorAlertContactAddedUpToLimit() {
        host.profile.maxAlertContacts = 1
        compose.signIn(host)
        compose.openFromMenu("אנשי קשר לדיווח התחזות")
        compose.waitForText("נבחרו 0/1")
        compose.onNodeWithText("הוסף איש קשר").performClick()
        compose.onNodeWithText("שם").performTextInput("אמא")
        compose.onNodeWithText("טלפון").performTextInput("0507654321")
        compose.onNodeWithText("הוסף איש קשר ידנית").performClick()
        compose.waitForText("נבחרו 1/1")
        assertEquals("0507654321", host.profile.alertContacts["u1"]!!.single().phone)
        compose.onNodeWithText("אישור").performClick()
        compose.onNodeWithText("שם").performTextInput("אבא")
        compose.onNodeWithText("טלפון").performTextInput("0507654322")
        compose.onNodeWithText("הוסף איש קשר ידנית").performClick()
        compose.waitForText("ניתן לבחור עד 1 אנשי קשר בלבד", substring = true)
        assertEquals(1, host.profile.alertContacts["u1"]!!.size)
    }

    // Personal details saves the changed name and, once confirmed, the changed phone number with the profile update.
    @Test fun personalDetailsSavesNameAndPhone() {
        compose.signIn(host)
        compose.openFromMenu("פרטים אישיים")
        compose.waitForText(EMAIL)
        compose.onNodeWithText("שם מלא").performTextClearance()
        compose.onNodeWithText("שם מלא").performTextInput("דנה לוי")
        compose.onNodeWithText("מספר טלפון נייד").performTextReplacement("0529876543")
        compose.onNodeWithText("שמירה").performClick()
        compose.waitForText("מספר הטלפון השתנה. המספר החדש יידרש לאימות. לשמור את השינוי?")
        compose.onNodeWithText("כן").performClick()
        compose.waitForText("הפרטים נשמרו בהצלחה")
        assertEquals("דנה לוי", host.state.accounts["u1"]!!.fullName)
        // Opened again, the screen shows the number the server keeps for the profile.
        compose.onNodeWithText("אישור").performClick()
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.openFromMenu("פרטים אישיים")
        compose.waitForText("0529876543")
    }
}
