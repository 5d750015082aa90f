/*
 * Wraps the ApiService from ApiClient for the profile area, built on the application context. Most
 * methods build a request body from their arguments and hand back the Retrofit Response untouched.
 * current, selectableContacts, addTrustedContact and removeTrustedContact instead wrap the call in
 * runCatching and turn a non-successful response into an Exception through failure, which prefers
 * the server's own text over a fixed fallback. searchSelectableContacts rethrows that failure, and
 * searchPublicSelectableContacts returns only the contact list. Calls that need a device id either
 * read this device's through deviceId or take one from the caller.
 */
package com.solrodor.deepfakeapp.profile

import android.content.Context
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.CancelPhoneBindingRequest
import com.solrodor.deepfakeapp.network.ConfirmPhoneBindingDeviceRequest
import com.solrodor.deepfakeapp.network.ConfirmPhoneBindingFinalDeviceRequest
import com.solrodor.deepfakeapp.network.CreateTrustedContactRequest
import com.solrodor.deepfakeapp.network.ImpostorAlertContactRequest
import com.solrodor.deepfakeapp.network.PhoneBindingActionNotificationAckRequest
import com.solrodor.deepfakeapp.network.PhoneBindingFinalChallengeRequest
import com.solrodor.deepfakeapp.network.PhoneBindingTransferDecisionRequest
import com.solrodor.deepfakeapp.network.PhoneBindingTransferSourceChallengeRequest
import com.solrodor.deepfakeapp.network.PhoneBindingTransferSourceUnavailableRequest
import com.solrodor.deepfakeapp.network.ProfileTrustedContactDto
import com.solrodor.deepfakeapp.network.RemovePhoneBindingRequest
import com.solrodor.deepfakeapp.network.RetryPhoneBindingFlashCallRequest
import com.solrodor.deepfakeapp.network.SetPrimaryPhoneBindingRequest
import com.solrodor.deepfakeapp.network.StartPhoneBindingActionRequest
import com.solrodor.deepfakeapp.network.StartPhoneBindingAddRequest
import com.solrodor.deepfakeapp.network.UpdateProfileRequest
import com.solrodor.deepfakeapp.network.UpdateMyPhoneDescriptionRequest
import com.solrodor.deepfakeapp.ui.normalizePhone
import org.json.JSONObject
import retrofit2.Response

/**
 * The profile area's calls to the server: profile, trusted and impostor-alert contacts, the
 * phones and devices of the account, the phone log and the suspicious-call journal. Each call
 * answers the Retrofit response as is; the callers read its status and body.
 */
class ProfileRepository(context: Context) {

    /**
     * Keeps the application context rather than the one passed in, so the repository holds no
     * reference to a screen's context.
     */
    private val appContext = context.applicationContext
    /**
     * Obtained once per repository and used by every call.
     */
    private val api = ApiClient.getApiService(appContext)

    /**
     * Read anew on each use. getTrustedContacts, selectableContacts and removeTrustedContact send
     * it, while the phone-binding calls take a device id from their caller.
     */
    private fun deviceId(): String = DeviceIdentityProvider.getOrCreateDeviceId(appContext)

    suspend fun getProfile() = api.getProfile()

    /**
     * current and removeTrustedContact both build on this call.
     */
    suspend fun getTrustedContacts() = api.getTrustedContacts(deviceId())

    suspend fun updateProfile(fullName: String, email: String, phoneNumber: String) =
        api.updateProfile(UpdateProfileRequest(full_name = fullName, email = email, phone_number = phoneNumber))

    // The server picks the notifications for the installed build.
    suspend fun getProfileNotifications() = api.getProfileNotifications(
        appContext.packageManager.getPackageInfo(appContext.packageName, 0).longVersionCode.toInt()
    )

    /**
     * The map is passed to the server as is.
     */
    suspend fun syncProfileNotifications(request: Map<String, Int>) = api.syncProfileNotifications(request)

    // The sign-up step has no account yet, so it searches the public list.
    suspend fun searchPublicSelectableContacts(query: String) =
        api.getPublicSelectableContacts(query).body()?.contacts.orEmpty()

    /**
     * Returns the raw Response; addTrustedContact is the Result-returning form.
     */
    suspend fun createTrustedContact(contactName: String, phoneNumber: String, verificationRequired: Boolean) =
        api.createTrustedContact(
            CreateTrustedContactRequest(
                contact_name = contactName,
                phone_number = phoneNumber,
                verification_required = verificationRequired
            )
        )

    // The trusted contacts of the account, as the management screen reads them.
    data class TrustedContacts(val trusted_contacts: List<ProfileTrustedContactDto>)

    /**
     * Any exception, from the network or from a non-successful reply, becomes the Result's
     * failure. A successful reply with no body gives an empty list.
     */
    suspend fun current(): Result<TrustedContacts> = runCatching {
        val response = getTrustedContacts()
        if (!response.isSuccessful) throw failure(response, "טעינת אנשי הקשר נכשלה")
        TrustedContacts(response.body().orEmpty())
    }

    // The contacts the server offers for the query; the server filters by it.
    suspend fun selectableContacts(query: String) = runCatching {
        val response = api.getProfileSelectableContacts(query, deviceId())
        if (!response.isSuccessful) throw failure(response, "טעינת אנשי הקשר נכשלה")
        // A null body and a null contacts field both give an empty list.
        response.body()?.contacts.orEmpty()
    }

    /**
     * Unwraps the Result, so a failure is thrown to the caller.
     */
    suspend fun searchSelectableContacts(query: String) = selectableContacts(query).getOrThrow()

    /**
     * Always asks for no verification; on success the Result holds Unit.
     */
    suspend fun addTrustedContact(name: String, phone: String) = runCatching {
        val response = createTrustedContact(name, phone, verificationRequired = false)
        if (!response.isSuccessful) throw failure(response, "הוספת איש הקשר נכשלה")
    }

    // The screen knows the contact by its number; the server deletes it by its id.
    suspend fun removeTrustedContact(phone: String) = runCatching {
        // Fetches the list fresh, because the delete needs the contact's id.
        val listResponse = getTrustedContacts()
        if (!listResponse.isSuccessful) throw failure(listResponse, "טעינת אנשי הקשר נכשלה")
        // Each stored number is normalized, but phone is compared unchanged, so the caller must
        // pass an already normalized number. Only the first match is deleted. With no match, the
        // not-found failure is returned and no delete call is made.
        val contact = listResponse.body().orEmpty().firstOrNull { normalizePhone(it.phone_number) == phone }
            ?: throw Exception("איש הקשר לא נמצא ברשימה")
        // The delete goes out by contact id, together with this device's id.
        val response = api.deleteTrustedContact(contact.id, deviceId())
        if (!response.isSuccessful) throw failure(response, "הסרת איש הקשר נכשלה")
    }

    // The server's own text for a failed call (its JSON "message" or "error"), else the fallback.
    private fun failure(response: Response<*>, fallback: String): Exception {
        // Reading the error body as a string consumes it. An empty or non-JSON body makes
        // JSONObject throw, which leaves the text empty. Example: {"message":" ","error":"busy"}
        // gives busy, because a blank message falls through to error.
        val text = try {
            JSONObject(response.errorBody()?.string().orEmpty()).let { it.optString("message").ifBlank { it.optString("error") } }
        } catch (_: Exception) {
            ""
        }
        // Blank text, including a missing error body, falls back to the caller's fallback message.
        return Exception(text.ifBlank { fallback })
    }

    /**
     * From here on, each call returns the Retrofit Response as is, with the body built from the
     * arguments.
     */
    suspend fun getImpostorAlertContacts() = api.getImpostorAlertContacts()

    suspend fun createImpostorAlertContact(contactName: String, phoneNumber: String) =
        api.createImpostorAlertContact(ImpostorAlertContactRequest(contact_name = contactName, phone_number = phoneNumber))

    /**
     * The contact id goes to the API call separately from the body.
     */
    suspend fun updateImpostorAlertContact(id: String, contactName: String, phoneNumber: String) =
        api.updateImpostorAlertContact(id, ImpostorAlertContactRequest(contact_name = contactName, phone_number = phoneNumber))

    suspend fun deleteImpostorAlertContact(id: String) = api.deleteImpostorAlertContact(id)

    suspend fun getMyPhones() = api.getMyPhones()

    /**
     * Here deviceId is the parameter, which shadows the name of the private deviceId(), so the
     * caller's value is sent, not this device's id.
     */
    suspend fun updateMyPhoneDescription(deviceId: String, description: String) =
        api.updateMyPhoneDescription(deviceId, UpdateMyPhoneDescriptionRequest(description = description))

    /**
     * simHash may be null; the device id comes from the caller.
     */
    suspend fun startPhoneBindingAdd(phoneNumber: String, deviceId: String, simHash: String?) =
        api.startPhoneBindingAdd(
            StartPhoneBindingAddRequest(phone_number = phoneNumber, device_id = deviceId, sim_hash = simHash)
        )

    /**
     * restartFromBeginning is passed through as restart_from_beginning.
     */
    suspend fun startPhoneBindingAction(requestId: String, deviceId: String, restartFromBeginning: Boolean) =
        api.startPhoneBindingAction(
            StartPhoneBindingActionRequest(
                request_id = requestId,
                device_id = deviceId,
                restart_from_beginning = restartFromBeginning
            )
        )

    suspend fun confirmPhoneBindingDevice(requestId: String, deviceId: String, signature: String) =
        api.confirmPhoneBindingDevice(
            ConfirmPhoneBindingDeviceRequest(request_id = requestId, device_id = deviceId, signature = signature)
        )

    suspend fun retryPhoneBindingFlashCall(requestId: String, deviceId: String) =
        api.retryPhoneBindingFlashCall(RetryPhoneBindingFlashCallRequest(request_id = requestId, device_id = deviceId))

    /**
     * Status is fetched by request id and device id, both supplied by the caller.
     */
    suspend fun getPhoneBindingStatus(requestId: String, deviceId: String) =
        api.getPhoneBindingStatus(requestId, deviceId)

    suspend fun createPhoneBindingFinalChallenge(requestId: String, deviceId: String) =
        api.createPhoneBindingFinalChallenge(PhoneBindingFinalChallengeRequest(request_id = requestId, device_id = deviceId))

    /**
     * signatureBase64 goes into the signature field exactly as given.
     */
    suspend fun confirmPhoneBindingFinalDevice(requestId: String, deviceId: String, signatureBase64: String) =
        api.confirmPhoneBindingFinalDevice(
            ConfirmPhoneBindingFinalDeviceRequest(request_id = requestId, device_id = deviceId, signature = signatureBase64)
        )

    /**
     * Uses the source device's id, not this device's.
     */
    suspend fun createPhoneBindingTransferSourceChallenge(requestId: String, sourceDeviceId: String) =
        api.createPhoneBindingTransferSourceChallenge(
            PhoneBindingTransferSourceChallengeRequest(request_id = requestId, source_device_id = sourceDeviceId)
        )

    /**
     * Approve and reject build the same body; only the API call differs.
     */
    suspend fun approvePhoneBindingTransferSource(requestId: String, sourceDeviceId: String, signature: String) =
        api.approvePhoneBindingTransferSource(
            PhoneBindingTransferDecisionRequest(request_id = requestId, source_device_id = sourceDeviceId, signature = signature)
        )

    suspend fun rejectPhoneBindingTransferSource(requestId: String, sourceDeviceId: String, signature: String) =
        api.rejectPhoneBindingTransferSource(
            PhoneBindingTransferDecisionRequest(request_id = requestId, source_device_id = sourceDeviceId, signature = signature)
        )

    /**
     * The password goes into the body as given.
     */
    suspend fun usePhoneBindingTransferSourceUnavailable(requestId: String, targetDeviceId: String, password: String) =
        api.usePhoneBindingTransferSourceUnavailable(
            PhoneBindingTransferSourceUnavailableRequest(
                request_id = requestId,
                target_device_id = targetDeviceId,
                password = password
            )
        )

    suspend fun acknowledgePhoneBindingActionNotification(requestId: String, targetDeviceId: String) =
        api.acknowledgePhoneBindingActionNotification(
            PhoneBindingActionNotificationAckRequest(request_id = requestId, target_device_id = targetDeviceId)
        )

    suspend fun cancelPhoneBinding(requestId: String, deviceId: String, reason: String) =
        api.cancelPhoneBinding(CancelPhoneBindingRequest(request_id = requestId, device_id = deviceId, reason = reason))

    /**
     * timestamp and signature come ready-made from the caller; nothing is signed here.
     */
    suspend fun removePhoneBinding(bindingId: String, deviceId: String, timestamp: String, signature: String, reason: String) =
        api.removePhoneBinding(
            RemovePhoneBindingRequest(
                binding_id = bindingId,
                device_id = deviceId,
                timestamp = timestamp,
                signature = signature,
                reason = reason
            )
        )

    /**
     * Same as removePhoneBinding, without a reason.
     */
    suspend fun setPrimaryPhoneBinding(bindingId: String, deviceId: String, timestamp: String, signature: String) =
        api.setPrimaryPhoneBinding(
            SetPrimaryPhoneBindingRequest(
                binding_id = bindingId,
                device_id = deviceId,
                timestamp = timestamp,
                signature = signature
            )
        )

    /**
     * page and pageSize pass straight through; PhoneLogResponse reports page, total_count and
     * has_more for choosing the next request.
     */
    suspend fun getPhoneLog(page: Int, pageSize: Int) = api.getPhoneLog(page, pageSize)

    /**
     * Same paging as getPhoneLog.
     */
    suspend fun getSuspiciousCallJournal(page: Int, pageSize: Int) = api.getSuspiciousCallJournal(page, pageSize)
}
