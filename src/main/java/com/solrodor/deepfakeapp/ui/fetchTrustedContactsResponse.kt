/*
 * Sends an add-trusted-contacts request for the device with an empty contact list, using the given
 * trusted device token.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import com.solrodor.deepfakeapp.network.AddTrustedContactsRequest
import com.solrodor.deepfakeapp.network.AddTrustedContactsResponse
import com.solrodor.deepfakeapp.network.ApiClient
import retrofit2.Response

internal suspend fun fetchTrustedContactsResponse(
    context: Context,
    deviceId: String,
    trustedDeviceToken: String
): Response<AddTrustedContactsResponse> {
    val apiService = ApiClient.getApiService(context)

    val request = AddTrustedContactsRequest(
        device_id = deviceId,
        contacts = emptyList()
    )

    // Returning Retrofit's Response gives HTTP error codes back as a value for the caller to
    // inspect, while network failures still throw.
    return apiService.addTrustedContacts(
        request = request,
        trustedDeviceToken = trustedDeviceToken
    )
}
