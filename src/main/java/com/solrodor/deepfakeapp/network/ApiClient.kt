package com.solrodor.deepfakeapp.network

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    private const val BASE_URL = "http://203.0.113.10:3000/"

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
            .baseUrl(BASE_URL)
            .client(createOkHttpClient(context))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    fun getApiService(context: Context): ApiService {
        return createRetrofit(context.applicationContext).create(ApiService::class.java)
    }
}
