package com.netease.npsdk.utils;

/**
 * The body of a request, handed to ComReq.
 */
public class IPW extends PacketWriter {
}
