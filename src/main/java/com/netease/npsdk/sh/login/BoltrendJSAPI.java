/*
 * Bridges pages shown in NeWebViewActivity to the SDK. Page script calls the @JavascriptInterface
 * methods, which mostly write the results into the static UserInfo, LoginInfo and NPConst state
 * and the stored account list. They also flip the activity's mCanWebGoBack and finishAccountBind
 * flags, and may close the activity. The two bind callbacks notify NPUserCenter's bind listener
 * only when the constructor flag allows it. getConfig is the one call that returns a string to the
 * page.
 */
package com.netease.npsdk.sh.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.netease.npsdk.base.LoginConst;
import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.pay.NPPayCenter;
import com.netease.npsdk.sh.heartbeat.HeartbeatUtils;
import com.netease.npsdk.sh.heartbeat.InCaisCommon;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.sh.tool.AccountUtil;
import com.netease.npsdk.sh.tool.ToolUtils;
import com.netease.npsdk.statistics.stub.StatisticsImpl;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.GuestAccountUtils;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;
import com.netease.npsdk.utils.ResourceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BoltrendJSAPI {
    private NeWebViewActivity mActivity;
    private boolean hasBindCallback;

    /**
     * hasBindCallback is fixed per instance. It decides whether thirdBindComplete and
     * bindAccountComplete call invokeBindListener.
     */
    public BoltrendJSAPI(NeWebViewActivity activity, boolean hasBindCallback) {
        mActivity = activity;
        this.hasBindCallback = hasBindCallback;
    }

    /*********************************** 激活账号 ************************************/
    @JavascriptInterface
    public void activateAccount(String url) {
        // Builds a VIEW intent for the page-supplied url so the system picks an app to open it,
        // then closes this web screen.
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        mActivity.startActivity(intent);
        mActivity.finish();
    }

    /*********************************** 重置密码回调 ************************************/
    @JavascriptInterface
    public void resetPwdComplete(int code) {
        LogHelper.log("code++++++++++++" + LoginInfo.mType);
        // Only code 1 marks the user as having a password. mCanWebGoBack is cleared for every
        // code.
        if (code == 1) {
            UserInfo.setHasPswd(1);
        }
        mActivity.mCanWebGoBack = false;
    }

    /*********************************** 用户账号绑定回调 ************************************/
    @JavascriptInterface
    public void changeBindComplete(String user_info) {
        LogHelper.log("changeBindComplete user_info = " + user_info);
        if (!TextUtils.isEmpty(user_info)) {
            try {
                // If the payload is not valid JSON, the catch below swallows the error and
                // execution still reaches the mCanWebGoBack reset.
                JSONObject jsonObject = new JSONObject(user_info);
                String loginType = jsonObject.optString("loginType");
                if (!TextUtils.isEmpty(loginType)) {
                    // Mobile and email both delete the current user id's entry from the stored
                    // account list. A missing or different loginType leaves the list untouched.
                    if ("mobile".equals(loginType)) {
                        AccountUtil.deleteByUserIdOnChangeBind(mActivity, NPUserCenter.instance().accountList, String.valueOf(UserInfo.getUserId()));
                    } else if ("email".equals(loginType)) {
                        AccountUtil.deleteByUserIdOnChangeBind(mActivity, NPUserCenter.instance().accountList, String.valueOf(UserInfo.getUserId()));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mActivity.mCanWebGoBack = false;
    }

    /*********************************** 绑定第三方完成回调 ************************************/
    @JavascriptInterface
    public void thirdBindComplete(String user_info) {
        LogHelper.log("thirdBindComplete user_info = " + user_info);
        mActivity.mCanWebGoBack = false;
        // finishAccountBind is set before the listener fires, so a listener that inspects the
        // activity already sees the finished bind.
        mActivity.finishAccountBind = true;
        if (hasBindCallback) {
            NPUserCenter.instance().invokeBindListener(true, "third_bind_success");
        }
    }

    /*********************************** 关闭 ************************************/
    @JavascriptInterface
    public void closeView() {
        mActivity.finish();
    }

    /*********************************** 账号绑定完成 ************************************/
    @JavascriptInterface
    public void bindAccountComplete(String user_info) {
        // user_info carries the ticket and session id, so it is not logged
        LogHelper.log("bindAccountComplete++++++++++++");
        // An empty payload skips the whole profile update but still falls through to the flag
        // resets and the visitor_bind_success notification.
        if (!TextUtils.isEmpty(user_info)) {
            try {
                JSONObject object = new JSONObject(user_info);
                if (object != null) {
                    // The opt* getters return 0 or an empty string for missing keys. Any absent
                    // field therefore overwrites the stored UserInfo value instead of keeping it.
                    UserInfo.setHasPswd(object.optInt("hasPswd"));
                    UserInfo.setVerified(object.optInt("realAuth"));
                    UserInfo.setTicket(object.optString("ticket"));
                    UserInfo.setAvatarUrl(object.optString("avatarUrl"));
                    UserInfo.setUserTag(object.optString("userTag"));
                    UserInfo.setUserName(object.optString("nickName"));
                    UserInfo.setSessionId(object.optString("sessionId"));
                    UserInfo.setExpireAt(object.optLong("expireAt"));
                    UserInfo.setUserId(object.optLong("userId"));
                    UserInfo.setAccount(object.optString("account"));
                    UserInfo.setAdult(object.optInt("isAdult"));
                    // A loginType other than mobile or email leaves the previous login type in
                    // place.
                    String type = object.optString("loginType");
                    if (!TextUtils.isEmpty(type)) {
                        if ("mobile".equals(type)) {
                            UserInfo.setLoginType(LoginConst.LOGIN_TYPE_PHONE_SMS);
                        } else if ("email".equals(type)) {
                            UserInfo.setLoginType(LoginConst.LOGIN_TYPE_EMAIL_PSWD);
                        }
                    }
                    try {
                        // Reports a login event carrying only the user id. A JSON failure here is
                        // swallowed, so the account storage steps below still run.
                        JSONObject logininfo = new JSONObject();
                        logininfo.put("userid", UserInfo.getUserId());
                        StatisticsImpl.instance.login(logininfo.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    SharedPreferences sp = mActivity.getSharedPreferences("AgreeUserProtocol", Context.MODE_PRIVATE);
                    sp.getLong(String.valueOf(UserInfo.getUserId()), -1L);
                    // This must come after the UserInfo setters above, because the storage helpers
                    // receive only the activity and account list, not the parsed values. Guest
                    // credentials are emptied next, and the current account is then recorded and
                    // uploaded.
                    AccountUtil.updateHistoryAccount(mActivity, NPUserCenter.instance().accountList);
                    // 清除访客账号的账号密码和token
                    AccountUtil.recordGuestAccount(mActivity, "", "");
                    GuestAccountUtils.saveGuestToken(mActivity, "");

                    AccountUtil.recordAccount(mActivity, true);
                    ToolUtils.upLoadInfo(mActivity);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mActivity.mCanWebGoBack = false;
        mActivity.finishAccountBind = true;
        if (hasBindCallback) {
            NPUserCenter.instance().invokeBindListener(true, "visitor_bind_success");
        }
    }

    /*********************************** 实名完成状态回调 认证code ************************************/
    @JavascriptInterface
    public void realNameSubmit(int code) {
        LogHelper.log("code++++++++++++" + code);
        if (code == 1) {
            // Success (code 1) shows the toast in both the user-center and the pay branch.
            Toast.makeText(mActivity, ResourceUtils.getString(mActivity, "toastmsg_realname_success"), Toast.LENGTH_LONG).show();
        }
        // NPConst.IS_USER_CENTER is global and can be set to true by getConfig. In the user-center
        // branch, a non-1 code does nothing and leaves the screen open. In the other branch,
        // success broadcasts the transName("Pay") action, and any other code reports payFail
        // without closing the screen.
        if (NPConst.IS_USER_CENTER) {
            if (code == 1) {
                UserInfo.setVerified(1);
                // The record of a user without real-name verification is cleared, by writing an
                // empty string, only when it belongs to the current user id.
                if (InCaisCommon.isRecordNoRealNameUser(mActivity, String.valueOf(UserInfo.getUserId()))) {
                    InCaisCommon.recordNoRealNameUser(mActivity, "");
                }
                // The heartbeat service restarts at once only when LoginInfo.isRealNameAuth is 2
                // and getAdult() is 0.
                if (LoginInfo.isRealNameAuth == 2 && UserInfo.getAdult() == 0) {
                    HeartbeatUtils.startHeartbeatServiceNow(mActivity);
                }
                mActivity.finish();
            }
        } else {
            if (code == 1) {
                UserInfo.setVerified(1);
                if (InCaisCommon.isRecordNoRealNameUser(mActivity, String.valueOf(UserInfo.getUserId()))) {
                    InCaisCommon.recordNoRealNameUser(mActivity, "");
                }
                Intent intent = new Intent();
                intent.setAction(IUtils.transName("Pay"));
                mActivity.sendBroadcast(intent);
                mActivity.finish();
            } else {
                NPPayCenter.instance().getPayListener().payFail(20, "Fail");
            }
        }
    }

    /*********************************** 直接调用SDK ************************************/
    //agreementUrl,privacyUrl,lang,auth,account,areaCode
    @JavascriptInterface
    public String getConfig(String configs) {
        // The result starts empty, so bad JSON, an unknown key or a logged-out state all return ""
        // to the page.
        String result = "";
        String code = "";
        LogHelper.log("configs++++" + configs);
        try {
            JSONObject object = new JSONObject(configs);
            // A missing "key" or a parse failure leaves code as "", which falls to the default
            // branch.
            code = object.optString("key");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        switch (code) {
            // Besides returning the URL, this opens another NeWebViewActivity on it. It also sets
            // IS_USER_CENTER true and IS_EMAIL_LOGIN false, and those flags stay set afterwards,
            // which changes the branch realNameSubmit takes.
            case "agreementUrl":
                result = LoginInfo.mAgreeMentUrl;
                LogHelper.log("agreementUrl++++" + result);
                Intent intent = new Intent(mActivity, NeWebViewActivity.class);
                NPConst.IS_USER_CENTER = true;
                NPConst.IS_EMAIL_LOGIN = false;
                intent.putExtra("url", LoginInfo.mAgreeMentUrl);
                mActivity.startActivity(intent);
                break;
            case "privacyUrl":
                result = LoginInfo.mPrivacyUrl;
                LogHelper.log("privacyUrl++++" + result);
                Intent intent_private = new Intent(mActivity, NeWebViewActivity.class);
                NPConst.IS_USER_CENTER = true;
                NPConst.IS_EMAIL_LOGIN = false;
                intent_private.putExtra("url", LoginInfo.mPrivacyUrl);
                mActivity.startActivity(intent_private);
                break;
            case "lang":
                result = NPConst.LANG;
                break;
            case "account":
                LogHelper.log("getLoginFlag++++++" + IUtils.getLoginFlag());
                LogHelper.log("getAccount++++++" + UserInfo.getAccount());
                // The account is returned only when the user is logged in and the login type is
                // neither visitor nor WX. For example, a WX login yields "".
                if (UserInfo.getLoginType() != LoginConst.LOGIN_TYPE_VISITOR
                        && UserInfo.getLoginType() != LoginConst.LOGIN_TYPE_WX
                        && IUtils.getLoginFlag()) {
                    result = UserInfo.getAccount();
                }
                break;
            case "areaCode":
                result = LoginInfo.mAreaCode;
                break;
            case "auth":
                // When logged in, this returns a JSON object with userId, ticket, hasPassword and
                // loginType. The "ticket" entry is filled from getSessionId, not getTicket.
                if (IUtils.getLoginFlag()) {
                    try {
                        JSONObject object = new JSONObject();
                        object.put("userId", UserInfo.getUserId());
                        object.put("ticket", UserInfo.getSessionId());
                        object.put("hasPassword", UserInfo.getHasPswd());
                        object.put("loginType", UserInfo.getLoginType());
                        result = object.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }
}
