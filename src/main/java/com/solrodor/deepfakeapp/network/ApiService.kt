/*
 * Declares the Retrofit contract for the app's backend, where each method is a suspend function
 * that Retrofit turns into one HTTP request. Paths resolve against the client's base URL, and
 * request objects are serialized by whatever converter that client is built with. Every reply
 * comes back wrapped in a Response. The endpoints form multi-step flows: registration and login,
 * phone verification, phone bindings, device addition, re-enrollment and replacement, call events,
 * contacts and WhatsApp accounts. Later steps take a requestId or sessionId in the path or body,
 * and no state is held here, so callers must carry those ids and tokens from one call to the next.
 */
package com.solrodor.deepfakeapp.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Every method returns Response<T> rather than T, so an HTTP error status does not throw. Callers
 * must check isSuccessful and read errorBody themselves, and on failure body() is null. Transport
 * failures such as a dropped connection still surface as exceptions from the suspend call. No path
 * starts with a slash, so each one appends to the base URL's path instead of replacing it;
 * Retrofit requires that base URL to end with a slash.
 */
interface ApiService {
    @POST("register-user")
    suspend fun registerUser(@Body request: RegisterUserRequest): Response<RegisterUserResponse>

    @POST("register-device")
    suspend fun registerDevice(@Body request: RegisterDeviceRequest): Response<RegisterDeviceResponse>

    /**
     * Precheck and registerFull are separate requests with separate body types, and nothing in
     * this interface makes one wait for the other. Any ordering between them is kept by the caller
     * and the server.
     */
    @POST("register/precheck")
    suspend fun precheckRegistration(
        @Body request: RegisterPrecheckRequest
    ): Response<RegisterPrecheckResponse>

    @POST("register-full")
    suspend fun registerFull(
        @Body request: RegisterFullRequest
    ): Response<RegisterFullResponse>

    @POST("verify-signature")
    suspend fun verifySignature(@Body request: VerifySignatureRequest): Response<VerifySignatureResponse>

    @POST("login-phone")
    suspend fun loginPhone(@Body request: LoginPhoneRequest): Response<LoginPhoneResponse>

    @POST("login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    /**
     * Check and request post the same RegistrationDeviceTransferRequest and decode the same
     * response type, so only the path tells the server whether the caller is asking or acting.
     */
    @POST("registration/device-transfer/check")
    suspend fun checkRegistrationDeviceTransfer(
        @Body request: RegistrationDeviceTransferRequest
    ): Response<RegistrationDeviceTransferResponse>

    @POST("registration/device-transfer/request")
    suspend fun requestRegistrationDeviceTransfer(
        @Body request: RegistrationDeviceTransferRequest
    ): Response<RegistrationDeviceTransferResponse>

    @POST("registration/pending/resume")
    suspend fun resumePendingRegistration(
        @Body request: ResumePendingRegistrationRequest
    ): Response<ResumePendingRegistrationResponse>

    /**
     * Takes no arguments, so Retrofit sends a POST with an empty body and the call carries no
     * caller-supplied data at all.
     */
    @POST("email-verification/resend")
    suspend fun resendEmailVerification(): Response<ResendEmailVerificationResponse>

    @POST("email-verification/resend-login")
    suspend fun resendLoginEmailVerification(
        @Body request: ResendLoginEmailVerificationRequest
    ): Response<ResendLoginEmailVerificationResponse>

    /**
     * This call and the login, registration and primary-phone-change start calls below all decode
     * into StartPhoneVerificationResponse. Handling of that response can therefore be shared
     * across the four flows, even though each one posts its own request type.
     */
    @POST("phone-verification/start")
    suspend fun startPhoneVerification(
        @Body request: StartPhoneVerificationRequest
    ): Response<StartPhoneVerificationResponse>

    @POST("phone-verification/start-login")
    suspend fun startLoginPhoneVerification(
        @Body request: StartLoginPhoneVerificationRequest
    ): Response<StartPhoneVerificationResponse>

    @POST("phone-verification/start-registration")
    suspend fun startRegistrationPhoneVerification(
        @Body request: StartRegistrationPhoneVerificationRequest
    ): Response<StartPhoneVerificationResponse>

    @POST("phone-verification/confirm-flash-call")
    suspend fun confirmFlashCallPhoneVerification(
        @Body request: ConfirmFlashCallPhoneVerificationRequest
    ): Response<ConfirmFlashCallPhoneVerificationResponse>

    @POST("profile/phone-change/start")
    suspend fun startPrimaryPhoneChange(
        @Body request: StartPrimaryPhoneChangeRequest
    ): Response<StartPhoneVerificationResponse>

    /**
     * Polls with GET. requestId is percent-encoded as a single path segment, so an id like "a/b"
     * is sent as "a%2Fb" rather than two segments, while device_id travels in the query string.
     */
    @GET("profile/phone-change/status/{requestId}")
    suspend fun getPrimaryPhoneChangeStatus(
        @Path("requestId") requestId: String,
        @Query("device_id") deviceId: String
    ): Response<PrimaryPhoneChangeStatusResponse>

    @POST("profile/phone-change/complete")
    suspend fun completePrimaryPhoneChange(
        @Body request: CompletePrimaryPhoneChangeRequest
    ): Response<CompletePrimaryPhoneChangeResponse>

    @GET("profile/my-phones")
    suspend fun getMyPhones(): Response<MyPhonesResponse>

    /**
     * Unlike most phone-binding calls, this one names the target device in the path rather than
     * the body, and uses PUT, so the body carries only the new description.
     */
    @PUT("profile/my-phones/{deviceId}/description")
    suspend fun updateMyPhoneDescription(
        @Path("deviceId") deviceId: String,
        @Body request: UpdateMyPhoneDescriptionRequest
    ): Response<UpdateMyPhoneDescriptionResponse>

    @POST("profile/my-phones/action/start")
    suspend fun startPhoneBindingAction(
        @Body request: StartPhoneBindingActionRequest
    ): Response<StartPhoneBindingActionResponse>

    /**
     * Set-primary and remove are plain POSTs with their own request types; neither takes a
     * requestId path segment like the add flow's status poll does.
     */
    @POST("profile/my-phones/set-primary")
    suspend fun setPrimaryPhoneBinding(
        @Body request: SetPrimaryPhoneBindingRequest
    ): Response<SetPrimaryPhoneBindingResponse>

    @POST("profile/my-phones/remove")
    suspend fun removePhoneBinding(
        @Body request: RemovePhoneBindingRequest
    ): Response<RemovePhoneBindingResponse>

    @POST("profile/my-phones/add/start")
    suspend fun startPhoneBindingAdd(
        @Body request: StartPhoneBindingAddRequest
    ): Response<StartPhoneBindingAddResponse>

    /**
     * Same polling shape as the primary-phone-change status: requestId in the path, and the
     * polling device's id as the device_id query parameter.
     */
    @GET("profile/my-phones/add/status/{requestId}")
    suspend fun getPhoneBindingStatus(
        @Path("requestId") requestId: String,
        @Query("device_id") deviceId: String
    ): Response<PhoneBindingStatusResponse>

    @POST("profile/my-phones/add/confirm-flash-call")
    suspend fun confirmPhoneBindingFlashCall(
        @Body request: ConfirmPhoneBindingFlashCallRequest
    ): Response<ConfirmPhoneBindingFlashCallResponse>

    /**
     * Retrying the flash call is its own endpoint, separate from confirm-flash-call, so a caller
     * can ask for a new call without submitting a result first.
     */
    @POST("profile/my-phones/add/retry-flash-call")
    suspend fun retryPhoneBindingFlashCall(
        @Body request: RetryPhoneBindingFlashCallRequest
    ): Response<RetryPhoneBindingFlashCallResponse>

    @POST("profile/my-phones/add/confirm-device")
    suspend fun confirmPhoneBindingDevice(
        @Body request: ConfirmPhoneBindingDeviceRequest
    ): Response<ConfirmPhoneBindingDeviceResponse>

    /**
     * The final challenge and confirm-final-device are two round trips. Whatever the challenge
     * response returns has to be held by the caller until it builds
     * ConfirmPhoneBindingFinalDeviceRequest.
     */
    @POST("profile/my-phones/add/final-challenge")
    suspend fun createPhoneBindingFinalChallenge(
        @Body request: PhoneBindingFinalChallengeRequest
    ): Response<PhoneBindingFinalChallengeResponse>

    @POST("profile/my-phones/add/confirm-final-device")
    suspend fun confirmPhoneBindingFinalDevice(
        @Body request: ConfirmPhoneBindingFinalDeviceRequest
    ): Response<ConfirmPhoneBindingFinalDeviceResponse>

    @POST("profile/my-phones/transfer/source-challenge")
    suspend fun createPhoneBindingTransferSourceChallenge(
        @Body request: PhoneBindingTransferSourceChallengeRequest
    ): Response<PhoneBindingTransferSourceChallengeResponse>

    /**
     * Approve and reject share PhoneBindingTransferDecisionRequest and
     * PhoneBindingTransferDecisionResponse, so the decision is carried only by which path is
     * called, not by a field in the body.
     */
    @POST("profile/my-phones/transfer/approve-source")
    suspend fun approvePhoneBindingTransferSource(
        @Body request: PhoneBindingTransferDecisionRequest
    ): Response<PhoneBindingTransferDecisionResponse>

    @POST("profile/my-phones/transfer/reject-source")
    suspend fun rejectPhoneBindingTransferSource(
        @Body request: PhoneBindingTransferDecisionRequest
    ): Response<PhoneBindingTransferDecisionResponse>

    @POST("profile/my-phones/transfer/source-unavailable")
    suspend fun usePhoneBindingTransferSourceUnavailable(
        @Body request: PhoneBindingTransferSourceUnavailableRequest
    ): Response<PhoneBindingTransferSourceUnavailableResponse>

    /**
     * Cancel posts a body rather than putting a requestId in the path, unlike the WhatsApp cancel
     * calls further down.
     */
    @POST("profile/my-phones/add/cancel")
    suspend fun cancelPhoneBinding(
        @Body request: CancelPhoneBindingRequest
    ): Response<CancelPhoneBindingResponse>

    @POST("profile/my-phones/action-notification/ack")
    suspend fun acknowledgePhoneBindingActionNotification(
        @Body request: PhoneBindingActionNotificationAckRequest
    ): Response<PhoneBindingActionNotificationAckResponse>

    @POST("auth/device-addition/start")
    suspend fun startDeviceAddition(
        @Body request: StartDeviceAdditionRequest
    ): Response<StartDeviceAdditionResponse>

    /**
     * Besides the requestId path segment and device_id, this poll also needs
     * device_addition_token. All three are required Strings, so every poll sends the token as a
     * query parameter in the URL.
     */
    @GET("auth/device-addition/status/{requestId}")
    suspend fun getDeviceAdditionStatus(
        @Path("requestId") requestId: String,
        @Query("device_id") deviceId: String,
        @Query("device_addition_token") deviceAdditionToken: String
    ): Response<DeviceAdditionStatusResponse>

    @POST("auth/device-addition/approving-devices")
    suspend fun getApprovingDevicesForAddition(
        @Body request: DeviceAdditionApprovingDevicesRequest
    ): Response<DeviceAdditionApprovingDevicesResponse>

    @POST("auth/device-addition/confirm-device")
    suspend fun confirmDeviceAdditionDevice(
        @Body request: ConfirmDeviceAdditionDeviceRequest
    ): Response<ConfirmDeviceAdditionDeviceResponse>

    @POST("auth/device-addition/confirm-flash-call")
    suspend fun confirmDeviceAdditionFlashCall(
        @Body request: ConfirmDeviceAdditionFlashCallRequest
    ): Response<ConfirmDeviceAdditionFlashCallResponse>

    @POST("auth/device-addition/retry-flash-call")
    suspend fun retryDeviceAdditionFlashCall(
        @Body request: RetryDeviceAdditionFlashCallRequest
    ): Response<RetryDeviceAdditionFlashCallResponse>

    /**
     * Retry-existing-device-approval, final-challenge and start-phone-verification all post the
     * same DeviceAdditionRequestReference. The retry returns DeviceAdditionStatusResponse, the
     * same type as getDeviceAdditionStatus, so its result can go through the same handling as a
     * poll.
     */
    @POST("auth/device-addition/retry-existing-device-approval")
    suspend fun retryDeviceAdditionExistingDeviceApproval(
        @Body request: DeviceAdditionRequestReference
    ): Response<DeviceAdditionStatusResponse>

    @POST("auth/device-addition/final-challenge")
    suspend fun createDeviceAdditionFinalChallenge(
        @Body request: DeviceAdditionRequestReference
    ): Response<DeviceAdditionFinalChallengeResponse>

    @POST("auth/device-addition/confirm-final-device")
    suspend fun confirmDeviceAdditionFinalDevice(
        @Body request: ConfirmDeviceAdditionFinalDeviceRequest
    ): Response<ConfirmDeviceAdditionFinalDeviceResponse>

    @POST("auth/device-addition/start-phone-verification")
    suspend fun startDeviceAdditionPhoneVerification(
        @Body request: DeviceAdditionRequestReference
    ): Response<StartDeviceAdditionPhoneVerificationResponse>

    /**
     * Cancel has its own request and response types rather than reusing
     * DeviceAdditionRequestReference.
     */
    @POST("auth/device-addition/cancel")
    suspend fun cancelDeviceAddition(
        @Body request: CancelDeviceAdditionRequest
    ): Response<CancelDeviceAdditionResponse>

    /**
     * Re-enrollment runs in three posted steps, start, challenge and complete, each with its own
     * request and response type; the two calls after complete cover its notification
     * acknowledgement and action context.
     */
    @POST("auth/device-reenrollment/start")
    suspend fun startDeviceReenrollment(
        @Body request: StartDeviceReenrollmentRequest
    ): Response<StartDeviceReenrollmentResponse>

    @POST("auth/device-reenrollment/challenge")
    suspend fun createDeviceReenrollmentChallenge(
        @Body request: DeviceReenrollmentChallengeRequest
    ): Response<DeviceReenrollmentChallengeResponse>

    @POST("auth/device-reenrollment/complete")
    suspend fun completeDeviceReenrollment(
        @Body request: DeviceReenrollmentCompleteRequest
    ): Response<DeviceReenrollmentCompleteResponse>

    @POST("auth/device-reenrollment/action-notification/ack")
    suspend fun acknowledgeDeviceReenrollmentNotification(
        @Body request: DeviceReenrollmentNotificationAckRequest
    ): Response<DeviceReenrollmentNotificationAckResponse>

    @POST("auth/device-reenrollment/action-context")
    suspend fun getDeviceReenrollmentActionContext(
        @Body request: DeviceReenrollmentActionContextRequest
    ): Response<DeviceReenrollmentActionContextResponse>

    /**
     * Email authorization for re-enrollment is requested through its own endpoint and body type.
     */
    @POST("auth/device-reenrollment/request-email-authorization")
    suspend fun requestDeviceReenrollmentEmailAuthorization(
        @Body request: DeviceReenrollmentEmailAuthorizationRequest
    ): Response<DeviceReenrollmentEmailAuthorizationResponse>

    @POST("auth/device-replacement/start")
    suspend fun startDeviceReplacement(
        @Body request: StartDeviceReplacementRequest
    ): Response<DeviceReplacementStartResponse>

    @POST("auth/device-replacement/active-devices")
    suspend fun getActiveDevicesForReplacement(
        @Body request: DeviceReplacementActionRequest
    ): Response<DeviceReplacementActiveDevicesResponse>

    /**
     * As in device addition, phone verification and the final challenge post the same
     * DeviceReplacementRequestReference type.
     */
    @POST("auth/device-replacement/start-phone-verification")
    suspend fun startDeviceReplacementPhoneVerification(
        @Body request: DeviceReplacementRequestReference
    ): Response<StartDeviceReplacementPhoneVerificationResponse>

    @POST("auth/device-replacement/confirm-flash-call")
    suspend fun confirmDeviceReplacementFlashCall(
        @Body request: ConfirmDeviceReplacementFlashCallRequest
    ): Response<ConfirmDeviceReplacementFlashCallResponse>

    @POST("auth/device-replacement/retry-flash-call")
    suspend fun retryDeviceReplacementFlashCall(
        @Body request: RetryDeviceReplacementFlashCallRequest
    ): Response<RetryDeviceReplacementFlashCallResponse>

    @POST("auth/device-replacement/confirm-new-device")
    suspend fun confirmDeviceReplacementNewDevice(
        @Body request: ConfirmDeviceReplacementNewDeviceRequest
    ): Response<ConfirmDeviceReplacementNewDeviceResponse>

    @POST("auth/device-replacement/final-challenge")
    suspend fun createDeviceReplacementFinalChallenge(
        @Body request: DeviceReplacementRequestReference
    ): Response<DeviceReplacementFinalChallengeResponse>

    @POST("auth/device-replacement/confirm-final-device")
    suspend fun confirmDeviceReplacementFinalDevice(
        @Body request: ConfirmDeviceReplacementFinalDeviceRequest
    ): Response<ConfirmDeviceReplacementFinalDeviceResponse>

    /**
     * Unlike the other status endpoints in this interface, replacement status is a POST, so the
     * identifying fields travel in DeviceReplacementStatusRequest instead of the URL.
     */
    @POST("auth/device-replacement/status")
    suspend fun getDeviceReplacementStatus(
        @Body request: DeviceReplacementStatusRequest
    ): Response<DeviceReplacementStatusResponse>

    /**
     * Cancel, old-device approve and old-device reject all decode into
     * DeviceReplacementActionResponse, so one handler can process the outcome of any of the three.
     */
    @POST("auth/device-replacement/cancel")
    suspend fun cancelDeviceReplacement(
        @Body request: CancelDeviceReplacementRequest
    ): Response<DeviceReplacementActionResponse>

    /**
     * The old device fetches pending approvals by its own device_id only; the approve and reject
     * calls below then post bodies with their own request types.
     */
    @GET("auth/device-replacement/old-device/pending")
    suspend fun getPendingDeviceReplacementApprovals(
        @Query("device_id") deviceId: String
    ): Response<DeviceReplacementOldDevicePendingResponse>

    @POST("auth/device-replacement/old-device/approve")
    suspend fun approveDeviceReplacementFromOldDevice(
        @Body request: ApproveDeviceReplacementOldDeviceRequest
    ): Response<DeviceReplacementActionResponse>

    @POST("auth/device-replacement/old-device/reject")
    suspend fun rejectDeviceReplacementFromOldDevice(
        @Body request: RejectDeviceReplacementOldDeviceRequest
    ): Response<DeviceReplacementActionResponse>

    /**
     * Action context and biometric-action are separate posts, so the context fetch and the
     * biometric continuation are independent requests.
     */
    @POST("security/unknown-device-phone/action-context")
    suspend fun getUnknownDeviceActionContext(
        @Body request: UnknownDeviceActionContextRequest
    ): Response<UnknownDeviceActionContextResponse>

    @POST("security/unknown-device-phone/biometric-action")
    suspend fun continueUnknownDeviceIncidentAfterBiometric(
        @Body request: BiometricUnknownDeviceActionRequest
    ): Response<BiometricUnknownDeviceActionResponse>

    /**
     * Challenge and verify are separate requests; anything the challenge response returns must be
     * kept by the caller and used to build BiometricVerifyRequest.
     */
    @POST("auth/biometric/challenge")
    suspend fun createBiometricLoginChallenge(
        @Body request: BiometricChallengeRequest
    ): Response<BiometricChallengeResponse>

    @POST("auth/biometric/verify")
    suspend fun verifyBiometricLogin(
        @Body request: BiometricVerifyRequest
    ): Response<BiometricVerifyResponse>

    /**
     * Three restore endpoints (restore-detected, restore-reenrollment/opened and restore-marker)
     * each post their own body type; none shares a request or response type with another.
     */
    @POST("auth/restore-detected")
    suspend fun reportRestoreDetected(
        @Body request: RestoreDetectedRequest
    ): Response<RestoreDetectedResponse>

    @POST("auth/restore-reenrollment/opened")
    suspend fun reportRestoredAppOpened(
        @Body request: RestoreOpenedRequest
    ): Response<RestoreOpenedResponse>

    @POST("auth/restore-marker")
    suspend fun issueRestoreMarker(
        @Body request: RestoreMarkerRequest
    ): Response<RestoreMarkerResponse>

    @POST("auth/biometric/enroll")
    suspend fun enrollBiometricLogin(
        @Body request: BiometricEnrollRequest
    ): Response<BiometricEnrollResponse>

    /**
     * The device-proof challenge is fetched by a plain POST without the trusted-device header the
     * device-approval calls below require.
     */
    @POST("auth/device-proof/challenge")
    suspend fun createDeviceProofChallenge(
        @Body request: DeviceProofChallengeRequest
    ): Response<DeviceProofChallengeResponse>

    /**
     * The trusted-device token is a required String header parameter, so this call and the two
     * below it always send x-trusted-device-token on the request itself.
     */
    @POST("auth/device-approvals/challenge")
    suspend fun createDeviceApprovalPairingChallenge(
        @Header("x-trusted-device-token") trustedDeviceToken: String,
        @Body request: DeviceApprovalPairingChallengeRequest
    ): Response<DeviceApprovalPairingChallengeResponse>

    @GET("auth/device-approvals/pending")
    suspend fun getPendingDeviceApprovals(
        @Query("device_id") deviceId: String,
        @Header("x-trusted-device-token") trustedDeviceToken: String
    ): Response<PendingDeviceApprovalsResponse>

    @POST("auth/device-approvals/decision")
    suspend fun submitDeviceApprovalDecision(
        @Header("x-trusted-device-token") trustedDeviceToken: String,
        @Body request: DeviceApprovalDecisionRequest
    ): Response<DeviceApprovalDecisionResponse>

    /**
     * Attestation challenge and verify are two separate posts with their own request and response
     * types.
     */
    @POST("attestation/challenge")
    suspend fun createAttestationChallenge(
        @Body request: AttestationChallengeRequest
    ): Response<AttestationChallengeResponse>

    @POST("attestation/verify")
    suspend fun verifyAttestation(
        @Body request: AttestationVerifyRequest
    ): Response<AttestationVerifyResponse>

    /**
     * callInit posts at the root path call-init, apart from the call-events group below.
     */
    @POST("call-init")
    suspend fun callInit(@Body request: CallInitRequest): Response<CallInitResponse>

    /**
     * Incoming and outgoing reports post different request types but decode the same
     * CallEventResponse.
     */
    @POST("call-events/incoming")
    suspend fun reportIncomingCall(
        @Body request: CallEventIncomingRequest
    ): Response<CallEventResponse>

    @POST("call-events/outgoing")
    suspend fun reportOutgoingCall(
        @Body request: CallEventOutgoingRequest
    ): Response<CallEventResponse>

    /**
     * Lifecycle events and heartbeats address an existing session by sessionId in the path; the id
     * is percent-encoded as one segment, just like requestId elsewhere.
     */
    @POST("call-events/{sessionId}/lifecycle")
    suspend fun reportCallLifecycleEvent(
        @Path("sessionId") sessionId: String,
        @Body request: CallLifecycleEventRequest
    ): Response<CallLifecycleEventResponse>

    @POST("call-events/{sessionId}/heartbeat")
    suspend fun submitCallHeartbeat(
        @Path("sessionId") sessionId: String,
        @Body request: CallHeartbeatRequest
    ): Response<CallHeartbeatResponse>

    @POST("call-events/client-event")
    suspend fun reportCallClientEvent(
        @Body request: CallClientEventRequest
    ): Response<CallClientEventResponse>

    /**
     * When a Kotlin caller omits view, the value "caller" is filled in and sent as view=caller, so
     * callers that need another view must pass it explicitly.
     */
    @GET("call-events/session/{sessionId}/status")
    suspend fun getCallSessionStatus(
        @Path("sessionId") sessionId: String,
        @Query("view") view: String = "caller"
    ): Response<CallSessionStatusResponse>

    /**
     * Caller proof and receiver proof go to different paths with different request types, but both
     * decode into CallProofResponse.
     */
    @POST("call-events/{sessionId}/proof")
    suspend fun submitCallProof(
        @Path("sessionId") sessionId: String,
        @Body request: CallProofRequest
    ): Response<CallProofResponse>

    @POST("call-events/{sessionId}/receiver-proof")
    suspend fun submitReceiverCallProof(
        @Path("sessionId") sessionId: String,
        @Body request: ReceiverCallProofRequest
    ): Response<CallProofResponse>

    /**
     * The public lookup sends only the search text, while the profile variant below also sends
     * device_id; both decode into SelectableContactsResponse.
     */
    @GET("selectable-contacts-public")
    suspend fun getPublicSelectableContacts(
        @Query("query") query: String
    ): Response<SelectableContactsResponse>

    @GET("profile/selectable-contacts")
    suspend fun getProfileSelectableContacts(
        @Query("query") query: String,
        @Query("device_id") deviceId: String
    ): Response<SelectableContactsResponse>

    /**
     * The body is decoded as a bare JSON list of ProfileTrustedContactDto, not an object wrapping
     * one.
     */
    @GET("profile/trusted-contacts")
    suspend fun getTrustedContacts(
        @Query("device_id") deviceId: String
    ): Response<List<ProfileTrustedContactDto>>

    /**
     * The token header defaults to null, and Retrofit omits a header whose value is null. Callers
     * that skip it therefore send no x-trusted-device-token header at all. The path sits outside
     * the profile prefix used by the other trusted-contact calls.
     */
    @POST("trusted-contacts/bulk")
    suspend fun addTrustedContacts(
        @Body request: AddTrustedContactsRequest,
        @Header("x-trusted-device-token") trustedDeviceToken: String? = null
    ): Response<AddTrustedContactsResponse>

    @POST("profile/trusted-contacts")
    suspend fun createTrustedContact(
        @Body request: CreateTrustedContactRequest
    ): Response<TrustedContactMutationResponse>

    /**
     * Update and delete address a contact by id in the path. Delete also needs device_id as a
     * query parameter and sends no body.
     */
    @PUT("profile/trusted-contacts/{id}")
    suspend fun updateTrustedContact(
        @Path("id") id: String,
        @Body request: UpdateTrustedContactRequest
    ): Response<TrustedContactMutationResponse>

    @DELETE("profile/trusted-contacts/{id}")
    suspend fun deleteTrustedContact(
        @Path("id") id: String,
        @Query("device_id") deviceId: String
    ): Response<DeleteTrustedContactResponse>

    @GET("profile/impostor-alert-contacts")
    suspend fun getImpostorAlertContacts(): Response<ImpostorAlertContactsResponse>

    /**
     * Create and update post the same ImpostorAlertContactRequest, and both decode into the same
     * mutation response; delete takes only the id, with no device_id.
     */
    @POST("profile/impostor-alert-contacts")
    suspend fun createImpostorAlertContact(
        @Body request: ImpostorAlertContactRequest
    ): Response<ImpostorAlertContactMutationResponse>

    @PUT("profile/impostor-alert-contacts/{id}")
    suspend fun updateImpostorAlertContact(
        @Path("id") id: String,
        @Body request: ImpostorAlertContactRequest
    ): Response<ImpostorAlertContactMutationResponse>

    @DELETE("profile/impostor-alert-contacts/{id}")
    suspend fun deleteImpostorAlertContact(
        @Path("id") id: String
    ): Response<ImpostorAlertContactDeleteResponse>

    @GET("profile")
    suspend fun getProfile(): Response<ProfileResponse>

    /**
     * Reading notifications passes the app's version code as an Int query parameter.
     */
    @GET("profile/notifications")
    suspend fun getProfileNotifications(
        @Query("current_version_code") currentVersionCode: Int
    ): Response<ProfileNotificationsResponse>

    /**
     * The sync body is a plain String-to-Int map, so its keys are decided entirely by the caller
     * and serialized as they stand by the converter.
     */
    @POST("profile/notifications/sync")
    suspend fun syncProfileNotifications(
        @Body request: Map<String, Int>
    ): Response<ProfileNotificationsResponse>

    @PUT("profile")
    suspend fun updateProfile(
        @Body request: UpdateProfileRequest
    ): Response<ProfileResponse>

    /**
     * The method names and paths do not line up: changePasswordProfile posts to
     * profile/change-password, while changePassword posts to auth/complete-password-change.
     */
    @POST("profile/change-password")
    suspend fun changePasswordProfile(
        @Body request: ChangePasswordProfileRequest
    ): Response<ChangePasswordProfileResponse>

    @POST("auth/forgot-password")
    suspend fun forgotPassword(
        @Body request: ForgotPasswordRequest
    ): Response<ForgotPasswordResponse>

    @POST("auth/complete-password-change")
    suspend fun changePassword(
        @Body request: ChangePasswordRequest
    ): Response<ChangePasswordResponse>

    @POST("auth/redeem-temporary-password-login")
    suspend fun redeemTemporaryPasswordLogin(
        @Body request: RedeemTemporaryPasswordLoginRequest
    ): Response<RedeemTemporaryPasswordLoginResponse>

    /**
     * Sensitive-action challenge is fetched by its own post, with no id in the path.
     */
    @POST("profile/sensitive-action/challenge")
    suspend fun createSensitiveActionChallenge(
        @Body request: SensitiveActionChallengeRequest
    ): Response<SensitiveActionChallengeResponse>

    /**
     * When called without arguments, this requests page=1 with page_size=100; the suspicious-call
     * journal below uses the same paging but defaults to page_size=50.
     */
    @GET("profile/phone-log")
    suspend fun getPhoneLog(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 100
    ): Response<PhoneLogResponse>

    @GET("profile/suspicious-call-journal")
    suspend fun getSuspiciousCallJournal(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 50
    ): Response<SuspiciousCallJournalResponse>

    @GET("profile/device-history")
    suspend fun getDeviceHistory(): Response<DeviceHistoryResponse>

    @POST("profile/device-action/start")
    suspend fun startProfileDeviceAction(
        @Body request: ProfileDeviceActionStartRequest
    ): Response<ProfileDeviceActionStartResponse>

    /**
     * Route changes for a running device operation are posted under auth, while starting one goes
     * through profile/device-action/start.
     */
    @POST("auth/device-operation/change-route")
    suspend fun changeDeviceOperationRoute(
        @Body request: ChangeDeviceOperationRouteRequest
    ): Response<ChangeDeviceOperationRouteResponse>

    /**
     * Fetches a static file named version.json relative to the base URL, with no parameters.
     */
    @GET("version.json")
    suspend fun getLatestVersion(): Response<VersionResponse>

    @GET("whatsapp/accounts")
    suspend fun getWhatsAppAccounts(): Response<WhatsAppAccountsResponse>

    /**
     * Enrollment is started by a post, polled by requestId, and then either completed by a post or
     * cancelled by requestId.
     */
    @POST("whatsapp/accounts/enrollment/start")
    suspend fun startWhatsAppAccountEnrollment(
        @Body request: WhatsAppEnrollmentStartRequest
    ): Response<WhatsAppEnrollmentStartResponse>

    @GET("whatsapp/accounts/enrollment/status/{requestId}")
    suspend fun getWhatsAppAccountEnrollmentStatus(
        @Path("requestId") requestId: String
    ): Response<WhatsAppEnrollmentStatusResponse>

    /**
     * Returns Response<Unit>, so only the status code is of use to the caller.
     */
    @POST("whatsapp/accounts/enrollment/{requestId}/cancel")
    suspend fun cancelWhatsAppAccountEnrollment(@Path("requestId") requestId: String): Response<Unit>

    @POST("whatsapp/accounts/enrollment/complete")
    suspend fun completeWhatsAppAccountEnrollment(
        @Body request: WhatsAppEnrollmentCompleteRequest
    ): Response<WhatsAppDeviceChangeResponse>

    /**
     * Adding a device is the only WhatsApp call scoped to an accountId in the path. Its status,
     * complete and cancel calls below are keyed by requestId alone.
     */
    @POST("whatsapp/accounts/{accountId}/devices/add/start")
    suspend fun startWhatsAppDeviceAdd(
        @Path("accountId") accountId: String,
        @Body request: WhatsAppDeviceAddStartRequest
    ): Response<WhatsAppDeviceAddStartResponse>

    @GET("whatsapp/devices/add/status/{requestId}")
    suspend fun getWhatsAppDeviceAddStatus(
        @Path("requestId") requestId: String
    ): Response<WhatsAppDeviceAddStatusResponse>

    @POST("whatsapp/devices/add/complete")
    suspend fun completeWhatsAppDeviceAdd(
        @Body request: WhatsAppDeviceAddCompleteRequest
    ): Response<WhatsAppDeviceChangeResponse>

    @POST("whatsapp/devices/add/{requestId}/cancel")
    suspend fun cancelWhatsAppDeviceAdd(@Path("requestId") requestId: String): Response<Unit>

    /**
     * Removal decodes into WhatsAppDeviceChangeResponse, the same type as completing enrollment
     * and completing a device add, so one handler can process all three outcomes.
     */
    @POST("whatsapp/devices/remove")
    suspend fun requestWhatsAppDeviceRemoval(
        @Body request: WhatsAppPendingRequestRequest
    ): Response<WhatsAppDeviceChangeResponse>
}
