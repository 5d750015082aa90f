/*
 * Builds a phone login request from the verified number, the device identity, the public key and
 * the request id, sends it, and returns the raw Retrofit response.
 */
package com.solrodor.deepfakeapp.ui

import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.network.ApiService
import com.solrodor.deepfakeapp.network.LoginPhoneRequest
import com.solrodor.deepfakeapp.network.LoginPhoneResponse

import retrofit2.Response

/**
 * When deviceProof is null, the proof token and signature are sent as empty strings rather than
 * left out.
 */
internal suspend fun loginPhoneResponse(
    api: ApiService,
    verifiedPhoneNumber: String,
    deviceIdentity: DeviceIdentityProvider.DeviceIdentity,
    publicKey: String,
    requestId: String,
    deviceProof: DeviceProofCredentials?
): Response<LoginPhoneResponse> = api.loginPhone(
    LoginPhoneRequest(
        phone_number = verifiedPhoneNumber,
        device_id = deviceIdentity.deviceId,
        public_key = publicKey,
        android_id = deviceIdentity.androidId,
        device_model = deviceIdentity.deviceModel,
        request_id = requestId,
        device_proof_token = deviceProof?.token.orEmpty(),
        device_proof_signature = deviceProof?.signature.orEmpty()
    )
)
