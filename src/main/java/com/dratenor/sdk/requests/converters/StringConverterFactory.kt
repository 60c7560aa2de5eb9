/*
 * Converts between String and UTF-8 plain text bodies for Retrofit, returning null for every other
 * type so another factory can claim it.
 */
package com.dratenor.sdk.requests.converters

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

class StringConverterFactory : Converter.Factory() {

    /**
     * RequestBody.create encodes the string with this declared UTF-8 charset.
     */
    private val MEDIA_TYPE = MediaType.parse("text/plain; charset=UTF-8")

    override fun requestBodyConverter(type: Type?, parameterAnnotations: Array<Annotation>?, methodAnnotations: Array<Annotation>?, retrofit: Retrofit?): Converter<*, RequestBody>? =
        when (type) {
            String::class.java -> {
                Converter<String, RequestBody> { string ->
                    RequestBody.create(MEDIA_TYPE, string)
                }
            }
            else -> null
        }

    override fun responseBodyConverter(type: Type?, annotations: Array<Annotation>?, retrofit: Retrofit?): Converter<ResponseBody, *>? =
        when (type) {
            String::class.java -> {
                // Returns the body text unparsed; string() reads the full body into memory,
                // decoding with the response's charset.
                Converter<ResponseBody, String> { responseBody -> responseBody.string() }
            }
            else -> null
        }
}
