/*
 * Posts card details and pulls the credit card token out of the JSON reply, reporting the outcome
 * to an optional Callback. The debug flag picks the host at construction, setRequestBody passes
 * the call to createRequest, and the overridden success and failure handlers route the result to
 * the callback.
 */
package com.dratenor.sdk.requests.requests

import com.dratenor.sdk.requests.RequestManager
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response

class CardAuthenticationRequest(apiToken: String, debug: Boolean = false) : UnauthorizedRequest<JSONObject>() {

    /**
     * When null, results are dropped without notice.
     */
    var callback: Callback? = null

    init {
        // Test host in debug mode, live host otherwise
        val baseUrl = if (debug) "https://securetest.gateway.example/" else "https://secure.gateway.example/"

        requestManager = RequestManager(apiToken, baseUrl)
    }

    interface Callback {

        fun onSuccess(creditCardToken: String)

        fun onFailure()
    }

    override fun handleOnFailure(call: Call<JSONObject>, t: Throwable) {
        callback?.onFailure()
    }

    override fun handleSuccess(call: Call<JSONObject>, response: Response<JSONObject>) {
        try {
            // The index operator calls JSONObject.get, which throws JSONException for a missing
            // key; the expected path is CardAuthentication, then CreditCardToken, then Value.
            val cardAuthentication = response.body()!!["CardAuthentication"] as JSONObject
            val creditCardToken = cardAuthentication["CreditCardToken"] as JSONObject
            try {
                callback?.onSuccess(creditCardToken["Value"].toString())
            } catch (e: JSONException) {
                e.printStackTrace()
                callback?.onFailure()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            callback?.onFailure()
        }
    }

    fun setRequestBody(body: HashMap<String, Any>) {
        // The map becomes the JSON body; requestManager is assigned in init, so the non-null
        // assertion holds.
        createRequest(requestManager!!.api.postCardAuthentication(JSONObject(body)))
    }
}
