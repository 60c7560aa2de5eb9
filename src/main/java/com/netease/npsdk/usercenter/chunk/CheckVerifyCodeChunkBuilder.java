/*
 * Writes the check request in the field order below. Each string carries a ULEB128 length prefix,
 * so the reader can split the fields. All four fields are always written.
 */
package com.netease.npsdk.usercenter.chunk;

import com.netease.npsdk.protocol.NPSdkProtocol;
import com.netease.npsdk.utils.PacketWriter;
import com.netease.npsdk.utils.PacketWriterChunkBuilder;

/**
 * CHECK_VERIFY_CODE_REQ: U8 type, str account, str code, str password.
 */
public class CheckVerifyCodeChunkBuilder extends PacketWriterChunkBuilder {

    public CheckVerifyCodeChunkBuilder(int type, String account, String code, String passwd) {
        super(NPSdkProtocol.CHECK_VERIFY_CODE_REQ);
        PacketWriter w = getPacketWriter();
        w.writeU8(type);
        w.writeUTF8WithULEB128Length(account);
        w.writeUTF8WithULEB128Length(code);
        w.writeUTF8WithULEB128Length(passwd);
    }
}
