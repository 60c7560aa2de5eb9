/*
 * Holds one pending order in static fields. init replaces all eight values together,
 * PayInfoIml.getPayInfo reads them to build the order request, and the pay channels later read the
 * order id and the fee. Only one order exists at a time, so a new init replaces the one before it.
 * Before any init the strings are "" and the type and fee are 0.
 */
package com.netease.npsdk.base;

/**
 * The order being paid: set before it is placed on the pay server. totalFee is in fen.
 * Type 0 is a game order, 1 a platform currency recharge, 2 a wallet recharge.
 */
public class OrderInfo {

    private static int sType;
    private static String sProductId = "";
    private static String sProductName = "";
    private static long sTotalFee;
    private static String sOrderId = "";
    private static String sCallbackInfo = "";
    private static String sCallbackURL = "";
    private static String sCurrency = "";

    /** A recharge, which has no product id. */
    public static void init(int type, String productName, long totalFee, String orderId,
                            String callbackInfo, String callbackURL, String currency) {
        // The product id is sent as an empty string for recharges.
        init(type, "", productName, totalFee, orderId, callbackInfo, callbackURL, currency);
    }

    public static void init(int type, String productId, String productName, long totalFee, String orderId,
                            String callbackInfo, String callbackURL, String currency) {
        sType = type;
        sProductId = productId;
        sProductName = productName;
        // For example, 600 stands for 6.00 yuan; PayInfoIml sends the fee as a U64.
        sTotalFee = totalFee;
        sOrderId = orderId;
        sCallbackInfo = callbackInfo;
        sCallbackURL = callbackURL;
        sCurrency = currency;
    }

    public static int getType() {
        return sType;
    }

    public static String getProductId() {
        return sProductId;
    }

    public static String getProductName() {
        return sProductName;
    }

    public static long getTotalFee() {
        return sTotalFee;
    }

    public static String getOrderId() {
        return sOrderId;
    }

    public static String getCallbackInfo() {
        return sCallbackInfo;
    }

    public static String getCallbackURL() {
        return sCallbackURL;
    }

    public static String getCurrency() {
        return sCurrency;
    }
}
