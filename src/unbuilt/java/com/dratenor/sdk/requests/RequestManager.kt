/*
 * Builds one HTTP stack for the API: an OkHttp client with 30-second connect, read and write
 * timeouts and an interceptor that stamps the token onto each request, then a Retrofit instance on
 * apiUrl that uses that client and exposes a generated Api.
 */
package com.dratenor.sdk.requests

import com.dratenor.sdk.requests.converters.JsonConverterFactory
import com.dratenor.sdk.requests.converters.StringConverterFactory
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit

class RequestManager(private val apiToken: String, private val apiUrl: String) {
    private val okHttpClient: OkHttpClient
    private val retrofit: Retrofit
    val api: Api

    var unauthorizedHandler: UnauthorizedHandler? = null
        private set

    init {

        val builder = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)        // authentication and authorization interceptor
        // header() replaces any Authorization value the request already had, and the token is sent
        // exactly as given.
        builder.addInterceptor { chain: Interceptor.Chain ->

            val requestBuilder = chain.request().newBuilder()

            // Add auth token header to every request
            requestBuilder.header("Authorization", apiToken)

            val response = chain.proceed(requestBuilder.build())

            response
        }

        okHttpClient = builder.build()

        // Retrofit tries converter factories in the order added, so StringConverterFactory gets
        // first chance before the JSON one.
        retrofit = Retrofit.Builder()
                .baseUrl(apiUrl)
                .addConverterFactory(StringConverterFactory())
                .addConverterFactory(JsonConverterFactory())
                .client(okHttpClient)
                .build()

        api = retrofit.create(Api::class.java)
    }
}
