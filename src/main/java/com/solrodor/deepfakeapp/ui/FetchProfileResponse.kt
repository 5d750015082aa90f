/*
 * Fetches the profile through an API service built from the given context and returns the raw
 * Retrofit response, leaving status and body checks to the caller.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context

import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.ProfileResponse

import retrofit2.Response

internal suspend fun fetchProfileResponse(
    context: Context
): Response<ProfileResponse> = ApiClient.getApiService(context).getProfile()
