/*
 * Shows a dialog offering visitor (guest) login with cancel and ok buttons, and sends the guest
 * login requests to the SDK server. Tapping ok either re-authenticates a stored guest account
 * through reLogin or hands off to BoltrendLoginUtils when none is stored; quickRegister and
 * userLogin are further request paths that decode the same login response chunk. Each network
 * callback writes its result into the static UserInfo store and the AccountUtil records, then
 * posts a code through sendMessage to mHandler. The handler shows toasts, reports failures to the
 * login listener, or runs the post-login chain of user agreement, announcement and login prompt
 * before reporting success. The success branches of the handler do nothing when getActivity()
 * returns null.
 */
package com.netease.npsdk.sh.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.netease.npsdk.base.LoginConst;
import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.helper.NPSDKHelper;
import com.netease.npsdk.protocol.NPSdkProtocol;
import com.netease.npsdk.protocol.ProtocolData;
import com.netease.npsdk.protocol.ProtocolParser;
import com.netease.npsdk.sh.customview.BaseFragment;
import com.netease.npsdk.sh.heartbeat.HeartbeatUtils;
import com.netease.npsdk.sh.heartbeat.bean.HeartBean;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.sh.protocol.NeLoginPromptFragment;
import com.netease.npsdk.sh.protocol.ProtocolManager;
import com.netease.npsdk.sh.tool.AccountUtil;
import com.netease.npsdk.sh.tool.ToastUtils;
import com.netease.npsdk.sh.tool.ToolUtils;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.usercenter.NPUserInfo;
import com.netease.npsdk.usercenter.chunk.LoginChunkBuilder;
import com.netease.npsdk.usercenter.chunk.LoginRespChunk;
import com.netease.npsdk.usercenter.chunk.LoginRespChunkParser;
import com.netease.npsdk.usercenter.chunk.QuickRegChunk;
import com.netease.npsdk.usercenter.chunk.QuickRegChunkParser;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.BoltrendLoginUtils;
import com.netease.npsdk.utils.ComReq;
import com.netease.npsdk.utils.IHttpListener;
import com.netease.npsdk.utils.IPR;
import com.netease.npsdk.utils.IPW;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;
import com.netease.npsdk.utils.ResourceUtils;

import java.net.ProtocolException;

/**
 * Dialog fragment whose click handling comes through BaseFragment's onNoDoubleClick, and whose
 * network results always reach the UI through mHandler.
 */
public class NeQuickLoginFragment extends BaseFragment {

    /**
     * Package-visible flag that reLogin resets to false before each request.
     */
    boolean interruptAuto = false;
    /**
     * Message codes for mHandler, posted by the network callbacks through sendMessage and switched
     * on in handleMessage; the error codes carry the text to report in msg.obj.
     */
    private static final int LOGIN_ERROR = 2;
    private static final int NETWORK_ERROR = 3;
    private static final int LOGIN_SUCCESS = 1;
    private static final int QUICK_REG_SUCCESS = 4;
    private static final int QUICK_REG_ERROR = 5;
    private static final int LOGIN_FAIL = 6;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates the
     * fragment, so the network callbacks can post here from whatever thread they run on and the
     * dialogs, toasts and listener calls run on that looper.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOGIN_SUCCESS:

                    // LOGIN_SUCCESS first broadcasts an action built from "ExitFragment_" plus
                    // IUtils.getMiddleAppid(). It has no break, so it falls through into the
                    // QUICK_REG_SUCCESS chain. A quick registration success enters that chain
                    // directly, without the broadcast.
                    Intent intent_exi = new Intent();
                    intent_exi.setAction("ExitFragment_" + IUtils.getMiddleAppid());
                    if (getActivity() != null) {
                        getActivity().sendBroadcast(intent_exi);
                    }

                case QUICK_REG_SUCCESS:
                    if (getActivity() != null) {
                        // The post-login chain runs in order: user agreement first, and if
                        // showUserAgreement returns true nothing more happens here. Otherwise
                        // announcement rules keyed by the current user id decide whether an
                        // announcement dialog, the visitor login prompt, or a direct loginSuccess
                        // ends the chain. Only that last outcome calls the listener from this
                        // handler.
                        if (!ProtocolManager.showUserAgreement(getActivity())) {
                            // 查询是否显示公告：公告有更新则显示，否则按公告类型决定是否显示
                            NPUserInfo userInfo = new NPUserInfo(UserInfo.getUserId(), UserInfo.getUserName(), UserInfo.getSessionId(), UserInfo.getExtend());
                            SharedPreferences Announcement = getActivity().getSharedPreferences("Announcement", Context.MODE_PRIVATE);
                            // The "Announcement" flag defaults to true for a user id never stored.
                            // A stored false forces the announcement and is put back to true at
                            // once, so it forces the dialog on this pass only.
                            boolean showAnnouncement = Announcement.getBoolean(String.valueOf(UserInfo.getUserId()), true);
                            if (!showAnnouncement) {
                                Announcement.edit().putBoolean(String.valueOf(UserInfo.getUserId()), true).commit();
                                NeAnnouncementFragment announcementFragment = new NeAnnouncementFragment();
                                announcementFragment.show(getActivity().getFragmentManager(), "NeAnnouncementFragment");
                            } else {
                                SharedPreferences spVersion = getActivity().getSharedPreferences("AnnouncementVersion", Context.MODE_PRIVATE);
                                // The stored version defaults to -1. For example, a stored 3 with
                                // LoginInfo.mAnnouncementVersion 4 shows the announcement. A
                                // current version of -1 never triggers it and drops to the type
                                // switch. This branch does not write the stored version.
                                long lastAnnouncementVersion = spVersion.getLong(String.valueOf(UserInfo.getUserId()), -1);

                                if (LoginInfo.mAnnouncementVersion != lastAnnouncementVersion && LoginInfo.mAnnouncementVersion != -1) {
                                    NeAnnouncementFragment announcementFragment = new NeAnnouncementFragment();
                                    announcementFragment.show(getActivity().getFragmentManager(), "NeAnnouncementFragment");
                                } else {
                                    // The announcement type picks the rule. Type 1 is gated on a
                                    // stored time through ToolUtils.isYeasterDay, type 2 always
                                    // shows, type 3 shows until a per-user close flag is set, and
                                    // any other type goes straight to the visitor prompt test.
                                    switch (LoginInfo.mAnnouncementType) {
                                        case 1:

                                            SharedPreferences spTime = getActivity().getSharedPreferences("AnnouncementTime", Context.MODE_PRIVATE);
                                            // lastTime defaults to 0 when nothing is stored. It is
                                            // overwritten with the current time just before the
                                            // dialog is shown, so the next login compares against
                                            // this showing.
                                            long lastTime = spTime.getLong(String.valueOf(UserInfo.getUserId()), 0);
                                            if (ToolUtils.isYeasterDay(lastTime, System.currentTimeMillis())) {

                                                spTime.edit().putLong(String.valueOf(UserInfo.getUserId()), System.currentTimeMillis()).commit();
                                                NeAnnouncementFragment announcementFragment = new NeAnnouncementFragment();
                                                announcementFragment.show(getActivity().getFragmentManager(), "NeAnnouncementFragment");
                                            } else {
                                                SharedPreferences spLoginPrompt = getActivity().getSharedPreferences("LoginPrompt", Context.MODE_PRIVATE);
                                                long LoginPromptTime = spLoginPrompt.getLong(String.valueOf(UserInfo.getUserId()), -1);
                                                // The visitor prompt shows only for
                                                // LOGIN_TYPE_VISITOR, and only when no prompt time
                                                // is stored (-1) or when ToolUtils.isLoginPrompt
                                                // accepts the stored time against now. Every other
                                                // case completes the login here. The same test is
                                                // repeated in the type 3 and default branches, so a
                                                // change to it must be made in all three.
                                                if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_VISITOR && (LoginPromptTime == -1 || ToolUtils.isLoginPrompt(LoginPromptTime, System.currentTimeMillis()))) {
                                                    NeLoginPromptFragment loginPromptFragment = new NeLoginPromptFragment();
                                                    loginPromptFragment.show(getActivity().getFragmentManager(), "NeLoginPromptFragment");
                                                } else {
                                                    // The login flag is set before the listener call, so
                                                    // it is already true when loginSuccess runs; the
                                                    // ToastUtils toast follows.
                                                    IUtils.setLoginFlag(true);
                                                    NPUserCenter.instance().getLoginListener().loginSuccess(userInfo);
                                                    ToastUtils.getInstance(getActivity()).show();
                                                }
                                            }

                                            break;
                                        case 2:
                                            // Type 2 keeps no stored state, so the announcement
                                            // appears on every pass through this chain.
                                            NeAnnouncementFragment announcementFragment = new NeAnnouncementFragment();
                                            announcementFragment.show(getActivity().getFragmentManager(), "NeAnnouncementFragment");
                                            break;
                                        case 3:

                                            SharedPreferences spCloseAnnount = getActivity().getSharedPreferences("closeAnnount", Context.MODE_PRIVATE);
                                            // closeAnnount defaults to false, so type 3 keeps
                                            // showing the announcement until that per-user flag is
                                            // stored as true. This handler never writes it.
                                            boolean closeAnnount = spCloseAnnount.getBoolean(String.valueOf(UserInfo.getUserId()), false);

                                            if (!closeAnnount) {
                                                NeAnnouncementFragment neAnnouncementFragment = new NeAnnouncementFragment();
                                                neAnnouncementFragment.show(getActivity().getFragmentManager(), "NeAnnouncementFragment");
                                            } else {

                                                SharedPreferences spLoginPrompt = getActivity().getSharedPreferences("LoginPrompt", Context.MODE_PRIVATE);
                                                long LoginPromptTime = spLoginPrompt.getLong(String.valueOf(UserInfo.getUserId()), -1);
                                                if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_VISITOR && (LoginPromptTime == -1 || ToolUtils.isLoginPrompt(LoginPromptTime, System.currentTimeMillis()))) {
                                                    NeLoginPromptFragment loginPromptFragment = new NeLoginPromptFragment();
                                                    loginPromptFragment.show(getActivity().getFragmentManager(), "NeLoginPromptFragment");
                                                } else {
                                                    IUtils.setLoginFlag(true);
                                                    NPUserCenter.instance().getLoginListener().loginSuccess(userInfo);
                                                    ToastUtils.getInstance(getActivity()).show();
                                                }
                                            }

                                            break;

                                        default:

                                            SharedPreferences spLoginPrompt = getActivity().getSharedPreferences("LoginPrompt", Context.MODE_PRIVATE);
                                            long LoginPromptTime = spLoginPrompt.getLong(String.valueOf(UserInfo.getUserId()), -1);
                                            // The same visitor prompt test as above. Here the
                                            // prompt is shown through this fragment's own
                                            // getFragmentManager() instead of the activity's, and
                                            // return leaves handleMessage at once.
                                            if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_VISITOR && (LoginPromptTime == -1 || ToolUtils.isLoginPrompt(LoginPromptTime, System.currentTimeMillis()))) {
                                                NeLoginPromptFragment loginPromptFragment = new NeLoginPromptFragment();
                                                loginPromptFragment.show(getFragmentManager(), "NeAnnouncementFragment");
                                                return;
                                            }
                                            IUtils.setLoginFlag(true);
                                            // A second NPUserInfo is built from the same UserInfo
                                            // getters, so it carries the same values as userInfo
                                            // above.
                                            NPUserInfo userinfo = new NPUserInfo(UserInfo.getUserId(), UserInfo.getUserName(), UserInfo.getSessionId(), UserInfo.getExtend());
                                            NPUserCenter.instance().getLoginListener().loginSuccess(userinfo);
                                            ToastUtils.getInstance(getActivity()).show();
                                            break;

                                    }
                                }

                            }
                        }
                    }
                    break;

                case NETWORK_ERROR:
                    // NETWORK_ERROR ignores msg.obj and resolves the toast text from resources
                    // itself.
                    Toast.makeText(getActivity(), ResourceUtils.getString(getActivity(),"toastmsg_network_error"), Toast.LENGTH_LONG).show();
                    break;
                case LOGIN_FAIL:
                    // LOGIN_FAIL also ignores msg.obj and shows a short toast from a string
                    // resource.
                    Toast.makeText(getActivity(), ResourceUtils.getString(getActivity(),"toastmsg_login_fail_text"), Toast.LENGTH_SHORT).show();
                    break;

                case LOGIN_ERROR:
                case QUICK_REG_ERROR:
                    // The error codes take their text from msg.obj. Null or empty text, for
                    // example when the server sent no msg and no known code replaced it, falls
                    // back to a fixed text before loginFail is called. This branch leaves the
                    // dialog open.
                    String errorMsg = (String) msg.obj;
                    if (errorMsg == null || errorMsg.isEmpty()) {
                        errorMsg = "游客登录失败";
                    }
                    NPUserCenter.instance().getLoginListener().loginFail(errorMsg);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout is looked up by name at runtime through ResourceUtils, so it must exist under
        // exactly that name.
        View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "ne_sh_quick_login_fragment"), container);
        // getDialog() is non-null only when the fragment is shown as a dialog, so this line relies
        // on that. Disabling cancel on outside touch means only the two buttons can end the
        // dialog.
        getDialog().setCanceledOnTouchOutside(false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        // The "cancle" and "ok" ids are looked up by name here and again in onNoDoubleClick, so
        // both places must use the same spellings.
        Button tvCancle = (Button) view.findViewById(ResourceUtils.getResourceId(getActivity(), "cancle"));
        tvCancle.setOnClickListener(this);

        Button tvOk = (Button) view.findViewById(ResourceUtils.getResourceId(getActivity(), "ok"));
        tvOk.setOnClickListener(this);

    }

    @Override
    public void onNoDoubleClick(View view) {
        // Ids are resolved by name on every click and compared with the clicked view. A view
        // matching neither does nothing.
        int id = view.getId();
        if (id == ResourceUtils.getResourceId(getActivity(), "cancle")) {
            // dismissAllowingStateLoss lets cancel close the dialog even after the activity has
            // saved its instance state.
            dismissAllowingStateLoss();

        } else if (id == ResourceUtils.getResourceId(getActivity(), "ok")) {
            // When the static NPConst.IS_CCF_VISITOR flag is set, ok reports
            // loginFail("ccf_visitor") instead of logging in. Clearing the flag first means the
            // next tap takes the guest path.
            if (NPConst.IS_CCF_VISITOR) {
                NPConst.IS_CCF_VISITOR = false;
                NPSDKHelper.loginListener.loginFail("ccf_visitor");
                close();
            } else {
                String name = AccountUtil.getGuestAccount(getActivity());
                String password = AccountUtil.getGuestPwd(getActivity());
                // Both stored values must be non-empty for reuse. reLogin parses the account as
                // the user id and sends the stored password as the session.
                if (!name.equals("") && !password.equals("")) {
                    reLogin();
                } else {
                    // With no stored guest, login is delegated with empty credentials and the
                    // visitor login type.
                    BoltrendLoginUtils.getInstance().onLogin(getActivity(), "", "", LoginConst.LOGIN_TYPE_VISITOR);
                }
            }

        }
    }


    /**
     * Requests a new guest account. The body is one empty length-prefixed UTF-8 string, sent as
     * QUICK_REG_REQ with QUICK_REG_RESP expected. The reply carries a registration chunk and a
     * login chunk, and both must report result 0 for success.
     */
    private void quickRegister()
    {
        IPW writer = new IPW();
        // Under ULEB128 an empty string is written as a single zero length byte with no payload.
        writer.writeUTF8WithULEB128Length("");

        ComReq comReq = new ComReq();
        comReq.request(getActivity(),
                1, true, writer, NPSdkProtocol.QUICK_REG_REQ,
                NPSdkProtocol.QUICK_REG_RESP, new IHttpListener() {
                    @Override
                    public void response(boolean result, IPR reader, String notes) {
                        if (result) {
                            ProtocolParser parser = new ProtocolParser();

                            QuickRegChunkParser quickRegChunkParser = new QuickRegChunkParser();
                            // Both chunk parsers are registered on one ProtocolParser because a
                            // single reply holds both chunk types.
                            parser.addChunkParser(NPSdkProtocol.QUICK_REG_RESP, quickRegChunkParser);

                            LoginRespChunkParser loginRespChunkParser = new LoginRespChunkParser();
                            parser.addChunkParser(NPSdkProtocol.LOGIN_RESP, loginRespChunkParser);

                            try {
                                ProtocolData protocolData = parser.parse(reader.byteArray());

                                QuickRegChunk quickRegChunk =
                                        (QuickRegChunk) protocolData.get(NPSdkProtocol.QUICK_REG_RESP);
                                if (quickRegChunk != null) {
                                    LogHelper.log("quickRegister: #result=" + quickRegChunk.result + " #username="
                                            + quickRegChunk.userName);
                                    // A nonzero registration result, or a missing login chunk,
                                    // posts no message. Only a nonzero login result posts
                                    // QUICK_REG_ERROR.
                                    if (quickRegChunk.result == 0) {

                                        LoginRespChunk loginRespChunk =
                                                (LoginRespChunk) protocolData.get(NPSdkProtocol.LOGIN_RESP);
                                        if (loginRespChunk != null) {
                                            String msg = loginRespChunk.msg;

                                            if (loginRespChunk.result == 0) {

                                                UserInfo.setLoginType(LoginConst.LOGIN_TYPE_VISITOR);
                                                UserInfo.setSessionId(loginRespChunk.sessionId);
                                                UserInfo.setUserId(loginRespChunk.userId);
                                                UserInfo.setUserName(loginRespChunk.userName);
                                                // The password comes from the registration chunk;
                                                // every other account field comes from the login
                                                // chunk.
                                                UserInfo.setPassWord(quickRegChunk.passWord);
                                                UserInfo.setVerified(loginRespChunk.verified);

                                                AccountUtil.updateHistoryAccount(getActivity(), NPUserCenter.instance().accountList);
                                                // 记录登录账号session
                                                AccountUtil.recordAccount(getActivity(), true);

                                                // Saving the new guest name and password makes the
                                                // next ok tap take the reLogin path, because
                                                // onNoDoubleClick checks that both are non-empty.
                                                AccountUtil.recordGuestAccount(getActivity(), loginRespChunk.userName, quickRegChunk.passWord);

                                                close();
                                                // QUICK_REG_SUCCESS is posted only from the
                                                // authTicket callback, after close(), so the
                                                // post-login chain waits for that call to answer.
                                                // The HeartBean result is not inspected.
                                                HeartbeatUtils.authTicket(new HeartbeatUtils.HeartbeatCallBack() {
                                                    @Override
                                                    public void onResult(HeartBean heartBean) {
                                                        sendMessage(QUICK_REG_SUCCESS, ResourceUtils.getString(getActivity(), "toastmsg_user_logined"));

                                                    }
                                                });
                                                // return skips the networkerror check at the end of
                                                // the callback.
                                                return;

                                            } else {
                                                String errorMsg = msg;
                                                // Known result codes are replaced by localized
                                                // string resources. For example,
                                                // USER_LOGIN_ACCOUNT_FREEZE becomes
                                                // "errormsg_account_freeze". Any other code keeps
                                                // the server msg, which the handler swaps for its
                                                // fallback when null or empty.
                                                switch (loginRespChunk.result) {
                                                    case NPConst.COMMON_ERROR_CODE_MISSING_PARAMS:
                                                        errorMsg = ResourceUtils.getString(getActivity(), "errormsg_missing_params");
                                                        break;
                                                    case NPConst.COMMON_ERROR_CODE_INVALID_PARAMS:
                                                        errorMsg = ResourceUtils.getString(getActivity(), "errormsg_invalid_params");
                                                        break;
                                                    case NPConst.USER_LOGIN_SESSION_EXPIRE:
                                                        errorMsg = ResourceUtils.getString(getActivity(), "errormsg_session_expire");
                                                        break;
                                                    case NPConst.USER_LOGIN_ACCOUNT_FREEZE:
                                                        errorMsg = ResourceUtils.getString(getActivity(), "errormsg_account_freeze");
                                                        break;
                                                    case NPConst.URS_TOKEN_VALIDATION_FAILED:
                                                        errorMsg = ResourceUtils.getString(getActivity(), "errormsg_validation_failed");
                                                        break;
                                                    case NPConst.URER_BIND_ACCOUNT_INEXISTENT:
                                                        errorMsg = ResourceUtils.getString(getActivity(), "errormsg_account_inexistent");
                                                        break;
                                                    case NPConst.URER_BIND_ACCOUNT_LOGINED:
                                                        errorMsg = ResourceUtils.getString(getActivity(), "errormsg_account_logined");
                                                        break;
                                                    case NPConst.URER_BIND_ACCOUNT_BINDED:
                                                        errorMsg = ResourceUtils.getString(getActivity(), "errormsg_account_binded");
                                                        break;
                                                    case NPConst.USER_LOGIN_SYSTEM_ERROR:
                                                        errorMsg = ResourceUtils.getString(getActivity(), "errormsg_system_error");
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                sendMessage(QUICK_REG_ERROR, errorMsg);
                                            }
                                        }
                                    }
                                } else {
                                    LogHelper.log("quickRegister #quickRegChunk == null");
                                }
                            } catch (ProtocolException e) {
                                // A ProtocolException is only printed. No message follows unless
                                // notes reports a network error.
                                e.printStackTrace();
                            }
                        }

                        // This check runs even when result is true, on every path that did not
                        // return early.
                        if (notes != null && notes.equals("networkerror")) {
                            sendMessage(NETWORK_ERROR, ResourceUtils.getString(getActivity(), "toastmsg_network_error"));
                        }
                    }
                });
    }

    /**
     * Logs in with a user name and password, with LoginChunkBuilder as the body, sending LOGIN_REQ
     * and expecting LOGIN_RESP. A result of 0 stores a visitor-type login, closes the dialog and
     * posts LOGIN_SUCCESS, which sends the exit broadcast and then runs the post-login chain.
     */
    private void userLogin(Context context, String usrName, String passWord)
    {
        final LoginChunkBuilder loginChunkBuilder = new LoginChunkBuilder(usrName, passWord);

        ComReq comReq = new ComReq();
        comReq.request(context,
                1, true, loginChunkBuilder, NPSdkProtocol.LOGIN_REQ,
                NPSdkProtocol.LOGIN_RESP, new IHttpListener() {
                    @Override
                    public void response(boolean result, IPR reader, String notes) {
                        if (result) {
                            ProtocolParser parser = new ProtocolParser();
                            LoginRespChunkParser loginRespChunkParser = new LoginRespChunkParser();
                            parser.addChunkParser(NPSdkProtocol.LOGIN_RESP, loginRespChunkParser);

                            try {
                                ProtocolData protocolData = parser.parse(reader.byteArray());

                                LoginRespChunk loginRespChunk =
                                        (LoginRespChunk) protocolData.get(NPSdkProtocol.LOGIN_RESP);
                                if (loginRespChunk != null) {
                                    LogHelper.log("userLogin #result=" + loginRespChunk.toString());
                                    String msg = loginRespChunk.msg;

                                    if (loginRespChunk.result == 0) {
                                        UserInfo.setLoginType(LoginConst.LOGIN_TYPE_VISITOR);
                                        UserInfo.setSessionId(loginRespChunk.sessionId);
                                        UserInfo.setUserId(loginRespChunk.userId);
                                        UserInfo.setUserName(loginRespChunk.userName);
                                        // extend is cleared, so the NPUserInfo built in the
                                        // handler carries "" and not a value left from an earlier
                                        // login.
                                        UserInfo.setExtend("");
                                        UserInfo.setVerified(loginRespChunk.verified);

                                        AccountUtil.updateHistoryAccount(getActivity(), NPUserCenter.instance().accountList);
                                        // 记录登录账号session
                                        AccountUtil.recordAccount(getActivity(), true);
                                        close();
                                        // The handler's success branch does not read this text.
                                        sendMessage(LOGIN_SUCCESS, "登录成功");
                                        return;
                                    } else {
                                        String errorMsg = msg;
                                        switch (loginRespChunk.result) {
                                            case NPConst.COMMON_ERROR_CODE_MISSING_PARAMS:
                                                errorMsg = ResourceUtils.getString(getActivity(), "errormsg_missing_params");
                                                break;
                                            case NPConst.COMMON_ERROR_CODE_INVALID_PARAMS:
                                                errorMsg = ResourceUtils.getString(getActivity(), "errormsg_invalid_params");
                                                break;
                                            case NPConst.USER_LOGIN_SESSION_EXPIRE:
                                                errorMsg = ResourceUtils.getString(getActivity(), "errormsg_session_expire");
                                                break;
                                            case NPConst.USER_LOGIN_ACCOUNT_FREEZE:
                                                errorMsg = ResourceUtils.getString(getActivity(), "errormsg_account_freeze");
                                                break;
                                            case NPConst.URS_TOKEN_VALIDATION_FAILED:
                                                errorMsg = ResourceUtils.getString(getActivity(), "errormsg_validation_failed");
                                                break;
                                            case NPConst.URER_BIND_ACCOUNT_INEXISTENT:
                                                errorMsg = ResourceUtils.getString(getActivity(), "errormsg_account_inexistent");
                                                break;
                                            case NPConst.URER_BIND_ACCOUNT_LOGINED:
                                                errorMsg = ResourceUtils.getString(getActivity(), "errormsg_account_logined");
                                                break;
                                            case NPConst.URER_BIND_ACCOUNT_BINDED:
                                                errorMsg = ResourceUtils.getString(getActivity(), "errormsg_account_binded");
                                                break;
                                            case NPConst.USER_LOGIN_SYSTEM_ERROR:
                                                errorMsg = ResourceUtils.getString(getActivity(), "errormsg_system_error");
                                                break;
                                            default:
                                                break;
                                        }

                                        // A missing chunk or a parse failure posts nothing from
                                        // this block; only a nonzero result posts LOGIN_ERROR.
                                        sendMessage(LOGIN_ERROR, errorMsg);


                                    }
                                }
                            } catch (ProtocolException e) {
                                e.printStackTrace();
                            }
                        }

                        if (notes != null && notes.equals("networkerror")) {
                            sendMessage(NETWORK_ERROR, ResourceUtils.getString(getActivity(), "toastmsg_network_error"));
                        }
                    }
                });
    }

    /**
     * 使用保存的游客账号重新登录
     */
    public void reLogin() {

        // The stored guest account must be a decimal user id, since Long.parseLong throws
        // NumberFormatException on any other string.
        long userid = Long.parseLong(AccountUtil.getGuestAccount(getActivity()));
        String session = AccountUtil.getGuestPwd(getActivity());

        interruptAuto = false;
        IPW writer = new IPW();
        // The body is the 64-bit user id followed by the length-prefixed session. It is sent as
        // AUTO_LOGIN_REQ and answered with a LOGIN_RESP chunk.
        writer.writeU64(userid);
        writer.writeUTF8WithULEB128Length(session);

        ComReq comReq = new ComReq();
        comReq.request(getActivity(),
                1, true, writer, NPSdkProtocol.AUTO_LOGIN_REQ,
                NPSdkProtocol.LOGIN_RESP, new IHttpListener() {
                    @Override
                    public void response(boolean result, IPR reader, String notes) {

                        // Fallback text of a failed login that is no network error. A parsed chunk
                        // replaces it with the server msg.
                        String errMsg = ResourceUtils.getString(getActivity(), "toastmsg_login_fail");

                        if (result) {
                            ProtocolParser parser = new ProtocolParser();
                            LoginRespChunkParser loginRespChunkParser = new LoginRespChunkParser();
                            parser.addChunkParser(NPSdkProtocol.LOGIN_RESP, loginRespChunkParser);

                            try {
                                ProtocolData protocolData = parser.parse(reader.byteArray());

                                LoginRespChunk loginRespChunk =
                                        (LoginRespChunk) protocolData.get(NPSdkProtocol.LOGIN_RESP);
                                if (loginRespChunk != null) {
                                    // The chunk's msg replaces the resource fallback, so the log
                                    // and any error post show the server text. It may be null,
                                    // which the handler then replaces with its fixed fallback.
                                    errMsg = loginRespChunk.msg;
                                    LogHelper.log("autoLogin #result=" + loginRespChunk.result + ", #msg=" + errMsg);
                                    LogHelper.log("autoLogin #userId=" + loginRespChunk.userId +
                                            ", #verified=" + loginRespChunk.verified);
                                    if (loginRespChunk.result == 0) {
                                        //登录后设置账号的信息
                                        UserInfo.setLoginType(LoginConst.LOGIN_TYPE_VISITOR);
                                        UserInfo.setSessionId(loginRespChunk.sessionId);
                                        UserInfo.setUserId(loginRespChunk.userId);
                                        UserInfo.setVerified(loginRespChunk.verified);
                                        UserInfo.setUserName(loginRespChunk.userName);
                                        // This path also stores expiry, ticket, login time,
                                        // account, avatar, adult flag, user tag and has-password
                                        // flag; the other two request paths leave these fields
                                        // unset.
                                        UserInfo.setExpireAt(loginRespChunk.expireAt);
                                        UserInfo.setTicket(loginRespChunk.ticket);
                                        UserInfo.setLoginTime(System.currentTimeMillis());
                                        UserInfo.setAccount(loginRespChunk.account);
                                        UserInfo.setAvatarUrl(loginRespChunk.avatar);
                                        UserInfo.setAdult(loginRespChunk.adult);
                                        UserInfo.setUserTag(loginRespChunk.userTag);
                                        UserInfo.setHasPswd(loginRespChunk.hasPswd);
                                        AccountUtil.updateHistoryAccount(getActivity(), NPUserCenter.instance().accountList);
                                        // 记录登录账号session
                                        AccountUtil.recordAccount(getActivity(), true);
                                        // LOGIN_SUCCESS makes the handler send the exit broadcast
                                        // and then run the post-login chain.
                                        sendMessage(LOGIN_SUCCESS, ResourceUtils.getString(getActivity(), "toastmsg_user_logined"));

                                    }
                                    else {
                                        // The same code-to-resource mapping as in the other
                                        // request paths. Unknown codes keep the server msg.
                                        String errorMsg = errMsg;
                                        switch (loginRespChunk.result) {
                                            case NPConst.COMMON_ERROR_CODE_MISSING_PARAMS:
                                                errorMsg = ResourceUtils.getString(getActivity(), "errormsg_missing_params");
                                                break;
                                            case NPConst.COMMON_ERROR_CODE_INVALID_PARAMS:
                                                errorMsg = ResourceUtils.getString(getActivity(), "errormsg_invalid_params");
                                                break;
                                            case NPConst.USER_LOGIN_SESSION_EXPIRE:
                                                errorMsg = ResourceUtils.getString(getActivity(), "errormsg_session_expire");
                                                break;
                                            case NPConst.USER_LOGIN_ACCOUNT_FREEZE:
                                                errorMsg = ResourceUtils.getString(getActivity(), "errormsg_account_freeze");
                                                break;
                                            case NPConst.URS_TOKEN_VALIDATION_FAILED:
                                                errorMsg = ResourceUtils.getString(getActivity(), "errormsg_validation_failed");
                                                break;
                                            case NPConst.URER_BIND_ACCOUNT_INEXISTENT:
                                                errorMsg = ResourceUtils.getString(getActivity(), "errormsg_account_inexistent");
                                                break;
                                            case NPConst.URER_BIND_ACCOUNT_LOGINED:
                                                errorMsg = ResourceUtils.getString(getActivity(), "errormsg_account_logined");
                                                break;
                                            case NPConst.URER_BIND_ACCOUNT_BINDED:
                                                errorMsg = ResourceUtils.getString(getActivity(), "errormsg_account_binded");
                                                break;
                                            case NPConst.USER_LOGIN_SYSTEM_ERROR:
                                                errorMsg = ResourceUtils.getString(getActivity(), "errormsg_system_error");
                                                break;
                                            default:
                                                break;
                                        }

                                        sendMessage(LOGIN_ERROR, errorMsg);
                                    }
                                }
                            } catch (ProtocolException e) {
                                e.printStackTrace();
                                // A parse failure happens before any chunk is read, so errMsg
                                // still holds the resource fallback here.
                                sendMessage(LOGIN_ERROR, errMsg);
                            }
                        } else if (notes != null && notes.equals("networkerror")) {
                            // Here the network check is the else branch of result, so a successful
                            // response never reaches it. Any other failed result posts LOGIN_ERROR
                            // with the fallback text.
                            sendMessage(NETWORK_ERROR, ResourceUtils.getString(getActivity(), "toastmsg_network_error"));
                        } else {
                            sendMessage(LOGIN_ERROR, errMsg);
                        }
                    }
                });
    }
    /**
     * Wraps a code and a text in a new Message and posts it to mHandler, so all UI and listener
     * work runs in handleMessage on the handler's looper. Only the error branches read the text.
     */
    private void sendMessage(int what, String error) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = error;
        mHandler.sendMessage(msg);
    }
}
