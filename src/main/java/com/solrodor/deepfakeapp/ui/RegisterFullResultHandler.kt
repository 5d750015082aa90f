/*
 * Turns a finished registerFull response into UI state. It clears the saving and verification
 * flags, publishes the continuation the request used, and opens one of three dialogs. A 409 whose
 * error isReEnrollmentRequiredError accepts leads to login for re-enrollment. An error that
 * shouldDiscardPendingRegistration accepts drops the continuation and asks for a new phone
 * verification. Any other error shows a general message built by registrationErrorMessage.
 */
package com.solrodor.deepfakeapp.ui

import android.util.Log
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.PendingRegistrationContinuation
import com.solrodor.deepfakeapp.network.RegisterFullResponse
import kotlin.jvm.internal.Ref
import retrofit2.Response

internal fun handleRegisterFullResult(
    activeContinuation: Ref.ObjectRef<PendingRegistrationContinuation?>,
    response: Response<RegisterFullResponse>,
    error: String,
    isSaving: MutableState<Boolean>,
    phoneVerificationInProgress: MutableState<Boolean>,
    phoneVerificationMessage: MutableState<String>,
    pendingRegistrationContinuation: MutableState<PendingRegistrationContinuation?>,
    dialogTitle: MutableState<String>,
    dialogMessage: MutableState<String>,
    dialogAction: MutableState<UserDialogAction>,
    showDialog: MutableState<Boolean>
) {
    isSaving.value = false
    phoneVerificationInProgress.value = false
    phoneVerificationMessage.value = ""
    // The continuation the request actually used is copied into screen state before branching;
    // only the discard branch below replaces it with null.
    pendingRegistrationContinuation.value = activeContinuation.element

    // Branches are checked in order, so a 409 with a re-enrollment error wins even if the discard
    // check would also match it. A 409 with any other error falls through to the later checks.
    when {
        response.code() == 409 && isReEnrollmentRequiredError(error) -> {
            Log.w("FLOW", "RE_ENROLLMENT_REQUIRED received during registerFull")
            dialogTitle.value = "נדרשת החלפת טלפון ושחזור זהות"
            dialogMessage.value =
                "המפתח של הטלפון הנוכחי אינו תואם למפתח הרשום.\n\n" +
                    "לחץ על „אישור” כדי לעבור למסך הכניסה, ולאחר ההתחברות בחר במסלול החלפת טלפון. האישור יתבצע באמצעות אימות מספר הטלפון וחתימה מהמכשיר החדש; המייל אינו מאשר את הפעולה."
            dialogAction.value = UserDialogAction.OPEN_LOGIN_FOR_REENROLLMENT
            showDialog.value = true
        }
        // Nulling the continuation means a retry cannot resume from the previous verification, and
        // the action matches the phone-verification failure case.
        shouldDiscardPendingRegistration(error) -> {
            pendingRegistrationContinuation.value = null
            dialogTitle.value = "נדרש אימות מספר טלפון מחדש"
            dialogMessage.value =
                "לא ניתן להשתמש עוד באימות הטלפון הקודם. תקן את הפרטים במידת הצורך ולחץ שוב על „המשך” כדי לבצע אימות חדש."
            dialogAction.value = UserDialogAction.PHONE_VERIFICATION_FAILED
            showDialog.value = true
        }
        else -> {
            dialogTitle.value = "שגיאה"
            dialogMessage.value = registrationErrorMessage(error)
            dialogAction.value = UserDialogAction.NONE
            showDialog.value = true
        }
    }
}
