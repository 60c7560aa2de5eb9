/*
 * ComReq calls this once per request, from a Handler on the main looper.
 */
package com.netease.npsdk.utils;

/**
 * The answer of a ComReq, on the main thread. notes is "networkerror", "protocolerror" or
 * "noresponse" when result is false; r is never null.
 */
public interface IHttpListener {
    void response(boolean result, IPR r, String notes);
}
