/*
 * Launches a coroutine that asks the backend to remove one linked device from an account, and
 * reports progress and results through Compose state holders that the UI reads. It picks an email
 * address for the confirmation text in order: the stored value, then the loaded profile, then a
 * fresh profile fetch. On success it stores the address, fills the success title and message, and
 * reloads the accounts. On a rejected response or an exception it sets an error message instead.
 * Every path clears the removal candidate and resets the removing flag.
 */
package com.solrodor.deepfakeapp.ui

import android.util.Log
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.ApiService
import com.solrodor.deepfakeapp.network.ProfileResponse
import com.solrodor.deepfakeapp.network.WhatsAppAccountDeviceDto
import com.solrodor.deepfakeapp.network.WhatsAppAccountDto
import com.solrodor.deepfakeapp.network.WhatsAppPendingRequestRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implementing () -> Unit lets an instance be passed directly as a click callback. Each
 * MutableState is shared with the caller, which renders progress, errors and the success dialog
 * from it.
 */
private class WhatsAppDeviceRemovalAction(
    private val scope: CoroutineScope,
    private val api: ApiService,
    private val account: WhatsAppAccountDto,
    private val device: WhatsAppAccountDeviceDto,
    private val removing: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val removalEmail: MutableState<String>,
    private val profile: ProfileResponse?,
    private val removeCandidate: MutableState<Pair<WhatsAppAccountDto, WhatsAppAccountDeviceDto>?>,
    private val successTitle: MutableState<String>,
    private val successMessage: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val accounts: MutableState<List<WhatsAppAccountDto>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
                                                            // This is set before any network call, so the button
                                                            // label switches to its sending text until finally
                                                            // resets it.
                                                            removing.value = true
                                                            // Clears an earlier error so only this attempt's
                                                            // outcome is shown.
                                                            errorMessage.value = null
                                                            try {
                                                                // The fallback applies only when the stored address
                                                                // is empty or whitespace. For example, "  " becomes
                                                                // the trimmed profile email, or "" when profile is
                                                                // null; a non-blank stored value is used untrimmed.
                                                                val safeRemovalEmail = removalEmail.value.ifBlank {
                                                                    profile?.email.orEmpty().trim()
                                                                }
                                                                // No known address yet: fetch the profile once more before sending the request
                                                                val freshSafeRemovalEmail = safeRemovalEmail.ifBlank {
                                                                    // A non-success status or a null body yields "". A
                                                                    // thrown exception is logged and keeps the earlier
                                                                    // blank value, so the removal request is still sent
                                                                    // without an address.
                                                                    try {
                                                                        api.getProfile()
                                                                            .takeIf { it.isSuccessful }
                                                                            ?.body()
                                                                            ?.email
                                                                            .orEmpty()
                                                                            .trim()
                                                                    } catch (e: Exception) {
                                                                        Log.w("VeriFroWhatsAppVerify", "REMOVAL_EMAIL_REFRESH_BEFORE_REQUEST_FAILED", e)
                                                                        safeRemovalEmail
                                                                    }
                                                                }
                                                                // The request goes out whether or not an address was
                                                                // found; the address only shapes the success
                                                                // message.
                                                                val response = api.requestWhatsAppDeviceRemoval(
                                                                    WhatsAppPendingRequestRequest(account.accountId, device.bindingId)
                                                                )
                                                                // Both a successful HTTP status and ok == true are
                                                                // required. A 2xx response whose body is missing or
                                                                // has ok false takes the error branch.
                                                                if (response.isSuccessful && response.body()?.ok == true) {
                                                                    removeCandidate.value = null
                                                                    // Keeping the resolved address lets a later removal
                                                                    // skip the profile lookup.
                                                                    removalEmail.value = freshSafeRemovalEmail
                                                                    successTitle.value = "נשלח מייל לאישור"
                                                                    successMessage.value = whatsAppRemovalEmailMessage(freshSafeRemovalEmail)
                                                                    // Only whether an address exists is logged, not the
                                                                    // address itself.
                                                                    Log.i("VeriFroWhatsAppVerify", "DEVICE_REMOVAL_EMAIL_SENT accountId=${account.accountId} bindingId=${device.bindingId} emailPresent=${freshSafeRemovalEmail.isNotBlank()}")
                                                                    // refreshAccounts shares loading and errorMessage
                                                                    // with this action, so its own progress and failures
                                                                    // show through the same state.
                                                                    refreshAccounts(api, loading, accounts, errorMessage)
                                                                } else {
                                                                    // The error body is reduced to a code by
                                                                    // apiErrorCode and then mapped to a display message.
                                                                    errorMessage.value = whatsappEnrollmentErrorMessage(apiErrorCode(response.errorBody()?.string()))
                                                                    removeCandidate.value = null
                                                                }
                                                            } catch (e: Exception) {
                                                                // Exceptions from the removal call or from the
                                                                // account refresh end up here.
                                                                errorMessage.value = "לא ניתן לשלוח כרגע את בקשת ההסרה"
                                                                removeCandidate.value = null
                                                            } finally {
                                                                // Runs on success, on error and on coroutine
                                                                // cancellation alike, so the flag is reset on every
                                                                // path.
                                                                removing.value = false
                                                            }
                                                        }
    }
}
