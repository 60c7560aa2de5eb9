package com.dratenor.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.preference.PreferenceManager
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import com.dratenor.sdk.models.Payment
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import okhttp3.HttpUrl

class WeChat(private val payment: Payment) {
    private val TAG = "dratenor.sdk.WeChat"

    private var iwxApi: IWXAPI? = null

    private lateinit var paymentProviderCallback: (status: Boolean, response: String?) -> Unit

    fun startTransaction(callback: (status: Boolean, response: String?) -> Unit) {
        paymentProviderCallback = callback

        val payRunnable = Runnable {
            // Create an URL so we can extract the query params
            val url = HttpUrl.parse("https://url.com?" + payment.instructions)

            if (url != null) {
                val request = PayReq()
                request.appId = url.queryParameter("appid")
                request.partnerId = url.queryParameter("partnerid")
                request.prepayId = url.queryParameter("prepayid")
                request.packageValue = url.queryParameter("package")
                request.nonceStr = url.queryParameter("noncestr")
                request.timeStamp = url.queryParameter("timestamp")
                request.sign = url.queryParameter("sign")

                // The WeChat app id is persisted under "wechat_app_id". apply() writes it
                // asynchronously.
                val editor = PreferenceManager.getDefaultSharedPreferences(payment.activity).edit()
                editor.putString("wechat_app_id", request.appId).apply()

                // The app id from the instructions must be registered before the request is sent.
                iwxApi!!.registerApp(request.appId)

                // Send request to WeChat
                Log.d(TAG, "Sending request to WeChat app")
                iwxApi!!.sendReq(request)
            }
        }

        // Run the payment on a separate thread
        val payThread = Thread(payRunnable)
        payThread.start() // Start thread
    }

    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra gives null, and a null code never equals "0", so it is reported as
            // failure.
            val errorCode = intent.getStringExtra("error_code")

            Log.d(TAG, "WeChat payment result: $errorCode")

            // If the error code is zero the payment went well so we call the callback with true + the error code
            // if it is not zero, it went wrong so we call the callback with false + the error code
            paymentProviderCallback(errorCode.equals("0"), "Error code is $errorCode")

            // The receiver removes itself after the first result, so each WeChat instance handles
            // exactly one payment.
            LocalBroadcastManager.getInstance(payment.activity).unregisterReceiver(this)
        }
    }

    /**
     * The receiver is registered at construction, before startTransaction sends anything, so a
     * result broadcast cannot arrive unheard.
     */
    init {
        iwxApi = WXAPIFactory.createWXAPI(payment.activity, null) // Init the WeChat API

        // Register the receiver
        LocalBroadcastManager.getInstance(payment.activity).registerReceiver((mMessageReceiver),
                IntentFilter("com.dratenor.sdk.wechat_broadcast_message"))
    }
}
