package com.dratenor.sdk

import android.util.Log
import com.dratenor.sdk.models.Payment

class PaymentManager {
    interface PaymentManagerEventListener {
        // Called when the payment has been finalized (it may have errored or not)
        fun onPaymentSuccess(payment: Payment, body: HashMap<String, Any>)
        /**
         * Receives no body, because the caller only fills one on success.
         */
        fun onPaymentFailure(payment: Payment)
    }

    // Given our payment type, we return the int id of its payment method
    fun getMethodId(paymentProvider: Payment.PaymentProvider): Int {
        // Providers with no mapping, currently NONE, get 0.
        return when(paymentProvider) {
            Payment.PaymentProvider.ALIPAY -> 24
            Payment.PaymentProvider.WECHAT -> 1066
            else -> 0
        }
    }

    // Fires the payment in the client app using the provider SDK, based on the payment "instructions"
    // The result from the provider is then handed to the activity listener
    fun pay(payment: Payment) {
        when (payment.type) {
            Payment.PaymentProvider.ALIPAY -> openAlipay(payment)
            Payment.PaymentProvider.WECHAT -> openWeChat(payment)
            // NONE starts nothing, so no listener method is ever called for it.
            Payment.PaymentProvider.NONE -> {}
        }
    }

    private fun openAlipay(payment: Payment) {
        // Start Alipay transaction
        Alipay(payment).startTransaction { success, message ->
            Log.d("ALIPAY", "TRANSACTION WAS A SUCCESS -> $success")

            val body = HashMap<String, Any>()
            // The message is added only on success, so a failure passes an empty body.
            if (success) {
                body["message"] = message!!
            }

            sendCallback(payment, success, body)
        }
    }

    private fun openWeChat(payment: Payment) {
        // Start WeChat transaction
        WeChat(payment).startTransaction { success, message ->
            Log.d("WECHAT", "TRANSACTION WAS A SUCCESS -> $success")

            val body = HashMap<String, Any>()
            if (success) {
                body["message"] = message!!
            }

            sendCallback(payment, success, body)
        }
    }

    // This hands the payment result to the activity listener
    private fun sendCallback(payment: Payment, success: Boolean, body: HashMap<String, Any>) {
        // At this point we just need to check that the Activity class implements the "PaymentManagerEventListener" interface and
        // call the right method on that class
        // In addition to the payment data, we are returning a bit more data (body data)
        // This data can be specific to each payment provider
        // * WeChat payments: success, message -> error code
        // * Alipay payments: success, message -> the return data of the completed transaction

        when (payment.activity) {
            is PaymentManagerEventListener -> {
                // For Alipay this call arrives on the worker thread started by startTransaction.
                // Listeners must switch threads before touching views.
                val cb = payment.activity as PaymentManagerEventListener

                if( success ) {
                    cb.onPaymentSuccess(payment, body)
                }
                else {
                    cb.onPaymentFailure(payment)
                }
            }
        }
    }
}
