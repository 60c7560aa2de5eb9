/*
 * Groups two enums used as shared constants: OperatorType gives each carrier constant a numeric
 * code and a display tip through its constructor, and ErrorType names the failure categories a
 * request can end in.
 */
package com.netease.nis.quicklogin.utils;

public interface IConstants {
    public enum OperatorType {
        TYPE_CM(0, "移动"), TYPE_CU(1, "联通"), TYPE_CT(2, "电信"), TYPE_WIFI(3, "wifi"), TYPE_UNKNOWN(4, "未知");

        /**
         * 运营商类型
         * @param type     运营商类型直接代码
         * @param tip      运营商提示信息
         */
        OperatorType(int type, String tip) {
        }
    }

    /**
     * 错误类型
     * NET_REQUEST_ERROR 请求错误
     * DNS_PARSER_ERROR DNS 解析失败
     * CONNECTION_ERROR 连接异常
     * REQUEST_TIMEOUT 请求超时
     * NET_SWITCH_TIMEOUT 网络切换超时
     * RETURN_DATA_ERROR 请求返回异常
     * SDK_INTERNAL_EXCEPTION SDK 内部异常
     * OTHER 其他
     */
    public enum ErrorType {
        /**
         * Ordinals follow declaration order, so inserting a constant shifts the ordinal of every
         * later one.
         */
        NET_REQUEST_ERROR, DNS_PARSER_ERROR, CONNECTION_ERROR, REQUEST_TIMEOUT, NET_SWITCH_TIMEOUT, RETURN_DATA_ERROR, SDK_INTERNAL_EXCEPTION, OTHER
    }
}
