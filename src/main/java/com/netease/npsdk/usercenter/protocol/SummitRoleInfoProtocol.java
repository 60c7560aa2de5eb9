/*
 * The role's five strings are packed into an IPW body and sent through ComReq with flag 2. The
 * callback turns the reply, or its absence, into one boolean and one message for the listener.
 */
package com.netease.npsdk.usercenter.protocol;

import android.app.Activity;

import com.netease.npsdk.protocol.NPSdkProtocol;
import com.netease.npsdk.usercenter.NPRoleInfo;
import com.netease.npsdk.usercenter.NPSubmitRoleListener;
import com.netease.npsdk.utils.ComReq;
import com.netease.npsdk.utils.IHttpListener;
import com.netease.npsdk.utils.IPR;
import com.netease.npsdk.utils.IPW;
import com.netease.npsdk.utils.LogHelper;

/**
 * Constructing this class sends the game role of the logged-in user (with the session chunk) at
 * once. The listener hears the server's message on success, or the message / the transport notes
 * ("networkerror", ...) on failure, on the main thread.
 */
public class SummitRoleInfoProtocol {

    public SummitRoleInfoProtocol(Activity activity, NPRoleInfo roleInfo, final NPSubmitRoleListener listener) {
        // Only the two ids are logged. Names and level are not.
        LogHelper.log("SubmitRoleInfo roleId=" + roleInfo.getRoleId() + " serverId=" + roleInfo.getServerId());
        // The field order must match what the server reads.
        IPW w = new IPW();
        // A null field goes out as "" because PacketWriter does that for null strings.
        w.writeUTF8WithULEB128Length(roleInfo.getRoleId());
        w.writeUTF8WithULEB128Length(roleInfo.getRoleName());
        w.writeUTF8WithULEB128Length(roleInfo.getRoleLevel());
        w.writeUTF8WithULEB128Length(roleInfo.getServerId());
        w.writeUTF8WithULEB128Length(roleInfo.getServerName());

        // Flag 2 adds the session chunk, which ties the role to the current login.
        new ComReq().request(activity, 2, false, w,
                NPSdkProtocol.SUBMIT_ROLE_INFO_REQ,
                NPSdkProtocol.SUBMIT_ROLE_INFO_RESP, new IHttpListener() {
                    @Override
                    public void response(boolean result, IPR r, String notes) {
                        boolean ok = false;
                        // msg starts as the transport notes, so a failed request passes
                        // "networkerror", "protocolerror" or "noresponse" to onFailure. A reply
                        // that arrives replaces it with the server's text.
                        String msg = notes;
                        if (result) {
                            // U16 result, then the length-prefixed message.
                            ok = r.readU16() == 0;
                            msg = r.readUTF8AsStringWithULEB128Length();
                        }
                        // Example: a payload of 00 00 02 'o' 'k' gives code 0 and msg "ok", so
                        // onSuccess("ok") is called.
                        LogHelper.log("SubmitRoleInfo ok = " + ok + " msg = " + msg);
                        // A null listener is allowed. The result is then only logged.
                        if (null == listener) {
                            return;
                        }
                        if (ok) {
                            listener.onSuccess(msg);
                        } else {
                            listener.onFailure(msg);
                        }
                    }
                });
    }
}
