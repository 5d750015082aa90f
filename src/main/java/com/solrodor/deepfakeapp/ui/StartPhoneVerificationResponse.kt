/*
 * Starts phone verification for login by sending the normalized number, the device identity, the
 * public key and an optional device proof, and returns the raw Retrofit response.
 */
package com.solrodor.deepfakeapp.ui

import android.os.Build

import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.network.ApiService
import com.solrodor.deepfakeapp.network.StartLoginPhoneVerificationRequest
import com.solrodor.deepfakeapp.network.StartPhoneVerificationResponse

import retrofit2.Response

/**
 * Unlike loginPhoneResponse, the model comes from Build.MODEL instead of the identity, no request
 * id is sent, and a null deviceProof sends empty proof fields.
 */
internal suspend fun startPhoneVerificationResponse(
    api: ApiService,
    normalizedPhone: String,
    deviceIdentity: DeviceIdentityProvider.DeviceIdentity,
    publicKey: String,
    deviceProof: DeviceProofCredentials?
): Response<StartPhoneVerificationResponse> = api.startLoginPhoneVerification(
    StartLoginPhoneVerificationRequest(
        phone_number = normalizedPhone,
        device_id = deviceIdentity.deviceId,
        public_key = publicKey,
        android_id = deviceIdentity.androidId,
        device_model = Build.MODEL,
        device_proof_token = deviceProof?.token.orEmpty(),
        device_proof_signature = deviceProof?.signature.orEmpty()
    )
)
