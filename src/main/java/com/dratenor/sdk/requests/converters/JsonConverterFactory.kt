/*
 * Lets Retrofit send and receive org.json JSONObject and JSONArray values as raw JSON text. Each
 * override matches the declared type and returns a lambda converter; any other type gets null, so
 * Retrofit tries the next registered factory.
 */
package com.dratenor.sdk.requests.converters

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

class JsonConverterFactory : Converter.Factory() {

    /**
     * Content type given to every request body built here.
     */
    private val MEDIA_TYPE = MediaType.parse("application/json")

    override fun requestBodyConverter(type: Type?, parameterAnnotations: Array<Annotation>?, methodAnnotations: Array<Annotation>?, retrofit: Retrofit?): Converter<*, RequestBody>? =
        when (type) {
            // Matches only the exact class, so a subclass or parameterized type falls through to
            // null.
            JSONObject::class.java -> {
                Converter<JSONObject, RequestBody> { jsonObject ->
                    RequestBody.create(MEDIA_TYPE, jsonObject.toString())
                }
            }
            JSONArray::class.java -> {
                Converter<JSONArray, RequestBody> { jsonArray ->
                    RequestBody.create(MEDIA_TYPE, jsonArray.toString())
                }
            }
            else -> null
        }

    override fun responseBodyConverter(type: Type?, annotations: Array<Annotation>?, retrofit: Retrofit?): Converter<ResponseBody, *>? =
        when (type) {
            JSONObject::class.java -> {
                // Reads the whole body into a string and parses it; malformed or array-shaped text
                // makes the JSONObject constructor throw JSONException.
                Converter<ResponseBody, JSONObject> { responseBody -> JSONObject(responseBody.string()) }
            }
            JSONArray::class.java -> {
                Converter<ResponseBody, JSONArray> { responseBody -> JSONArray(responseBody.string()) }
            }
            else -> null
        }
}
