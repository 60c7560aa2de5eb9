package com.dratenor.sdk

import android.text.TextUtils
import android.util.Log
import com.alipay.sdk.app.PayTask
import com.dratenor.sdk.models.Payment

class Alipay(val payment: Payment) {

    /**
     * The PayTask call blocks, so it runs on a new thread. The callback is invoked on that worker
     * thread, not the UI thread.
     */
    fun startTransaction(callback: (status: Boolean, response: String?) -> Unit) {
        val payRunnable = Runnable {
            // Create alipay payment instance and call the method to pay provided by Alipay library
            val alipay = PayTask(payment.activity)
            val resultObject = alipay.payV2(payment.instructions, true)

            // parse the result
            var resultStatus: String? = ""
            var result: String? = ""
            var memo: String? = ""

            // Extract each property by key
            for (key in resultObject.keys) {
                if (TextUtils.equals(key, "resultStatus")) {
                    resultStatus = resultObject[key]
                } else if (TextUtils.equals(key, "result")) {
                    result = resultObject[key]
                } else if (TextUtils.equals(key, "memo")) {
                    memo = resultObject[key]
                }
            }
            Log.i("ALIPAY", "Alipay transaction (status, result, memo) -> $resultStatus -> $result -> $memo")

            when {
                // Both 9000 and 8000 count as success. Every other status, including an empty one,
                // reports failure with whatever result text came back.
                TextUtils.equals(resultStatus, "9000") -> callback(true, result) // Return the result of success
                TextUtils.equals(resultStatus, "8000") -> callback(true, result)
                else -> callback(false, result)
            }
        }

        // Run the payment on a separate thread
        val payThread = Thread(payRunnable)
        payThread.start() // Start thread
    }
}
