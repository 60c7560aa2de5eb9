/*
 * Mutable order fields that the game sets directly; nothing is checked, and getCurrentcyType
 * returns mCurrentcyType as assigned.
 */
package com.netease.npsdk.helper;

/**
 * The game's order as handed to NPSDKHelper.pay. productPrice is in fen.
 */
public class NPPayInfo {

    public String mProductId;
    public String productName;
    public long productPrice;
    public String orderid;
    public String callbackInfo;
    public String callbackURL;
    public String mCurrentcyType;

    public String getCurrentcyType() {
        return mCurrentcyType;
    }
}
