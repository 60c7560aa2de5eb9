package com.dratenor.sdk.models

import android.app.Activity

class Payment {
    enum class PaymentProvider {
        NONE,  // Helpful for initializing values that will be set later on
        ALIPAY,
        WECHAT
    }
    /**
     * This must be set before pay is called. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var activity: Activity

    var id: Int = 0
    var type: PaymentProvider = PaymentProvider.NONE
    var amount: Int = 0
    var currency: String = ""
    /**
     * Alipay passes this string unchanged to payV2. WeChat parses it as a URL query string.
     */
    var instructions: String = ""
}
