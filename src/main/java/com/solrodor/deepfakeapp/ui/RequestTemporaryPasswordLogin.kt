/*
 * Sends the temporary password token and this device's ID to the redemption endpoint, then returns
 * the raw Retrofit response.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context

import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.RedeemTemporaryPasswordLoginRequest
import com.solrodor.deepfakeapp.network.RedeemTemporaryPasswordLoginResponse

import retrofit2.Response

/**
 * HTTP error statuses come back inside the Response, so callers must check isSuccessful before
 * reading the body.
 */
suspend fun requestTemporaryPasswordLogin(
    context: Context,
    temporaryPasswordToken: String,
    currentDeviceIdentity: DeviceIdentityProvider.DeviceIdentity
): Response<RedeemTemporaryPasswordLoginResponse> = ApiClient.getApiService(context).redeemTemporaryPasswordLogin(
    RedeemTemporaryPasswordLoginRequest(
        temporaryPasswordToken,
        currentDeviceIdentity.deviceId
    )
)
