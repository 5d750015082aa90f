/*
 * Suspends while the API service sends a request to add trusted contacts, together with the
 * trusted device token.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import com.solrodor.deepfakeapp.network.AddTrustedContactsRequest
import com.solrodor.deepfakeapp.network.AddTrustedContactsResponse
import com.solrodor.deepfakeapp.network.ApiClient
import retrofit2.Response

/**
 * Returns the raw Retrofit Response, so callers must check success and body themselves.
 */
suspend fun requestAddTrustedContacts(
    context: Context,
    request: AddTrustedContactsRequest,
    trustedDeviceToken: String
): Response<AddTrustedContactsResponse> = ApiClient.getApiService(context).addTrustedContacts(request, trustedDeviceToken)
