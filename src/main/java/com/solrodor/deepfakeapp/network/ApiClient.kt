/*
 * Builds a new Retrofit ApiService on every getApiService call. Its OkHttpClient runs
 * AuthInterceptor before the shared logging interceptor, and Gson converts the bodies.
 */
package com.solrodor.deepfakeapp.network

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    // The fixed default; the system property deepfakeapp.api.base_url, read each time a client is
    // built, points the app at another server (e.g. a stand-in on 127.0.0.1).
    private const val BASE_URL = "https://203.0.113.10:3000/"

    /**
     * Every client shares this interceptor. BASIC logs only the request and response lines, so
     * these header redactions take effect only if the level is raised to HEADERS or BODY.
     */
    private val logging = HttpLoggingInterceptor().apply {
        redactHeader("Authorization")
        redactHeader("x-trusted-device-token")
        redactHeader("x-gateway-token")
        level = HttpLoggingInterceptor.Level.BASIC
    }

    private fun createOkHttpClient(context: Context): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(context))
            .addInterceptor(logging)
            .build()
    }

    private fun createRetrofit(context: Context): Retrofit {
        return Retrofit.Builder()
            .baseUrl(System.getProperty("deepfakeapp.api.base_url") ?: BASE_URL)
            .client(createOkHttpClient(context))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    fun getApiService(context: Context): ApiService {
        // Passing the application context means the interceptor never holds the caller's Activity.
        return createRetrofit(context.applicationContext).create(ApiService::class.java)
    }
}
