/*
 * Constants only: the U16 chunk tags that ProtocolParser dispatches on and that requests carry.
 * From 100 up, a response tag is its request tag plus one. For example, PAY_ORDER_REQ 124 is
 * answered by PAY_ORDER_RESP 125, the pair PayInfoIml.getPayInfo passes to ComReq.
 */
package com.netease.npsdk.protocol;

/**
 * Chunk tags of the SDK's packets: requests even, responses odd (see the wire format).
 */
public class NPSdkProtocol {

    /**
     * Tags 1 and 2 lie outside the request and response numbering that starts at 100. Any new tag
     * must fit in 16 bits, since ProtocolParser reads tags with readU16.
     */
    public static final int DEVICE_INFO = 1;
    public static final int SESSION_INFO = 2;

    public static final int LOGIN_REQ = 100;
    public static final int LOGIN_RESP = 101;
    public static final int AUTO_LOGIN_REQ = 102;
    public static final int QUICK_REG_REQ = 104;
    public static final int QUICK_REG_RESP = 105;
    public static final int GET_VERIFY_CODE_REQ = 106;
    public static final int GET_VERIFY_CODE_RESP = 107;
    public static final int CHECK_VERIFY_CODE_REQ = 108;
    public static final int CHECK_VERIFY_CODE_RESP = 109;
    public static final int REAL_NAME_REG_REQ = 110;
    public static final int REAL_NAME_REG_RESP = 111;
    public static final int THIRD_LOGIN_RESP = 113;
    public static final int WX_LOGIN_GET_ACCESS_TOKEN_REQ = 114;
    public static final int WX_LOGIN_GET_ACCESS_TOKEN_RESP = 115;
    public static final int QQ_LOGIN_GET_USERINFO_REQ = 116;
    public static final int QQ_LOGIN_GET_USERINFO_RESP = 117;
    public static final int LOGOUT_REQ = 118;
    public static final int LOGOUT_RESP = 119;
    public static final int WEIXIN_GET_PREPAYID_REQ = 120;
    public static final int WEIXIN_GET_PREPAYID_RESP = 121;
    public static final int SUBMIT_ROLE_INFO_REQ = 122;
    public static final int SUBMIT_ROLE_INFO_RESP = 123;
    /**
     * PayInfoIml uses this pair to place the order of OrderInfo and to read back the pay
     * parameters of each channel.
     */
    public static final int PAY_ORDER_REQ = 124;
    public static final int PAY_ORDER_RESP = 125;
    public static final int GIFT_CODE_REQ = 126;
    public static final int GIFT_CODE_RESP = 127;
    public static final int ANTI_ADDICTION_QUERY_REQ = 128;
    public static final int ANTI_ADDICTION_QUERY_RESP = 129;
    public static final int LOGIN_CONFIG_REQ = 130;
    public static final int LOGIN_CONFIG_RESP = 131;
}
