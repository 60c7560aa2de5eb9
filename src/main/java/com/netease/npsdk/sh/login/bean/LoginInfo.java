/*
 * Holds, in static fields, the login and payment configuration returned by one init request, and
 * reports the outcome to the caller. initLoginConfig sends a request whose body is a single empty
 * string, then reads the binary reply strictly in order: header values, the login-type list, the
 * pay-type list, then the agreement, privacy, announcement, area, under-age and carrier fields.
 * While parsing, entries of certain types also copy their JSON params into WXfg's static fields.
 * All of this is shared global state, so other code sees the values only after the listener has
 * run, and a second call overwrites them.
 */
package com.netease.npsdk.sh.login.bean;

import android.content.Context;
import android.text.TextUtils;

import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.helper.NPSDKHelper;
import com.netease.npsdk.pay.channel.WXfg;
import com.netease.npsdk.sh.login.OneKeyManager;
import com.netease.npsdk.sh.login.callback.NeInitCallBack;
import com.netease.npsdk.utils.ComReq;
import com.netease.npsdk.utils.IHttpListener;
import com.netease.npsdk.utils.IPR;
import com.netease.npsdk.utils.IPW;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginInfo {
    /**
     * Cleared and refilled on every successful response; if it is still empty after parsing, init
     * counts as failed.
     */
    public static List<LoginType> mListLoginTypes = new ArrayList<>();
    public static List<PayType> mListPayTypes = new ArrayList<>();
    public static long mLogoType;
    public static int mRegion = 0;
    public static int mFloatView = 0;
    /**
     * Defaults such as -1 hold only until a successful response overwrites them.
     */
    public static int mPayStatus = -1;
    public static int mAnnouncementType = 0;
    public static int mAnnouncementVersion = -1;
    public static String mAnnouncementUrl = "";
    public static String mPrivacyUrl = "";
    public static long mPrivacyVersion = -1;
    public static int mHavePass = 0;
    public static int mInterval = -1;
    /**
     * Filled from a 16-bit value in the reply and compared against LoginUIiType constants such as
     * LOGIN_TYPE_ONEKEY.
     */
    public static  int mType;
    public static long isRealNameAuth;
    public static String mPrompt;
    public static String mDownloadUrl;
    public static String mAreaCode = "86";
    public static long mUnderAgeVersion = -1;
    public static String mUnderAgeUrl = "";

    public static long mPubId = 0;
    public static long mAgreeMentVersion;
    public static String mAgreeMentUrl;
    public static String cmccUrl;
    public static String ctccUrl;
    public static String cuccUrl;


    /**
     * Private, so the class is used only through its static members.
     */
    private LoginInfo() {
    }

    /**
     * Returns at once; the fields are filled and initCallBack is called later, from the listener.
     * Both failure paths (request failed, or no login types parsed) call onInitFail with an empty
     * message, set NPConst.INIT_SUCCESS to false and, if a login listener is registered, send it
     * loginFail("init_fail").
     */
    public static void initLoginConfig(Context activity, final NeInitCallBack initCallBack) {
        IPW w = new IPW();
        w.writeUTF8WithULEB128Length("");
        ComReq req = new ComReq();
        req.request(activity, 1, false, w, 130, 131, new IHttpListener() {
            @Override
            public void response(boolean result, IPR r, String tokenId) {
                LogHelper.log("initWxConfig: response result1 = " + result);
                if (result) {
                    // The reply opens with a byte and a string that are read only to move the
                    // reader forward; dropping either read would shift every later field.
                    r.readU8();
                    r.readUTF8AsStringWithULEB128Length();
                    mLogoType = r.readU64();
                    isRealNameAuth = r.readU64();
                    LogHelper.log("realNameAuth+++++++++++++ = " + isRealNameAuth);
                    // A 16-bit count, so at most 65535 entries follow, each made of an i32 type, a
                    // name, an icon and a JSON param string.
                    int size = r.readU16();
                    // Cleared before the loop so that a repeated init does not append duplicates.
                    mListLoginTypes.clear();
                    for (int i = 0; i < size; i++) {
                        LoginType type = new LoginType();
                        type.setType(r.readI32());
                        type.setName(r.readUTF8AsStringWithULEB128Length());
                        type.setIcon(r.readUTF8AsStringWithULEB128Length());
                        String param = r.readUTF8AsStringWithULEB128Length();
                        // An entry with an empty param gets no param object but is still added to
                        // the list.
                        if (!TextUtils.isEmpty(param)) {
                            try {
                                JSONObject object = new JSONObject(param);
                                type.setParam(object);
                                // For login type 7, appId, appSecret, mchId, apiKey and
                                // callbackUrl go into WXfg; optString turns a missing key into an
                                // empty string.
                                switch (type.getType()) {
                                    case 7:
                                        WXfg.APPID = object.optString("appId");
                                        WXfg.APP_SECRET = object.optString("appSecret");
                                        WXfg.MCHID = object.optString("mchId");
                                        WXfg.APIKEY = object.optString("apiKey");
                                        WXfg.NOTIFY_URL = object.optString("callbackUrl");
                                        LogHelper.log("appid+++++++++++++" + WXfg.APPID);

                                        break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        mListLoginTypes.add(type);

                    }
                    mListPayTypes.clear();
                    int size1 = r.readU16();
                    LogHelper.log("size+++++++++" + size1);
                    for (int i = 0; i < size1; i++) {
                        PayType type = new PayType();
                        type.setType(r.readI32());
                        type.setName(r.readUTF8AsStringWithULEB128Length());
                        type.setIcon(r.readUTF8AsStringWithULEB128Length());

                        String param = r.readUTF8AsStringWithULEB128Length();

                        if (!TextUtils.isEmpty(param)) {
                            try {
                                JSONObject object = new JSONObject(param);
                                type.setParam(object);
                                // Pay type 5 writes the same WXfg fields as login type 7. Pay
                                // types are parsed after login types, so the pay values win when
                                // both are present.
                                switch (type.getType()) {
                                    case 5:
                                        WXfg.APPID = object.optString("appId");
                                        WXfg.APP_SECRET = object.optString("appSecret");
                                        WXfg.MCHID = object.optString("mchId");
                                        WXfg.APIKEY = object.optString("apiKey");
                                        WXfg.NOTIFY_URL = object.optString("callbackUrl");
                                        break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();

                            }
                        }

                        mListPayTypes.add(type);
                        LogHelper.log("init type+++++++++" + type.getName());

                    }
                    // From here on, the fixed-width fields and strings must be read in exactly the
                    // reply's order; reordering or dropping a read misaligns everything after it.
                    mAgreeMentVersion=r.readU64();
                    mAgreeMentUrl=r.readUTF8AsStringWithULEB128Length();
                    mType=r.readU16();
                    LogHelper.log("uiType = "+ mType);
                    // This 16-bit value is read and discarded only to keep the reader aligned.
                    r.readU16();
                    mFloatView = r.readI8();
                    mPayStatus = r.readU8();
                    mDownloadUrl = r.readUTF8AsStringWithULEB128Length();
                    mPrompt = r.readUTF8AsStringWithULEB128Length();
                    LogHelper.log("mPayStatus+++++++++" + mPayStatus);
                    LogHelper.log("mPrompt+++++++++" + mPrompt);

                    mPrivacyUrl = r.readUTF8AsStringWithULEB128Length();
                    mPrivacyVersion = r.readU64();

                    // The announcement arrives as a JSON string. For
                    // {"type":1,"version":3,"url":"u"} the three announcement fields become 1, 3
                    // and "u"; a missing key gives 0 or an empty string. An empty or malformed
                    // string leaves the old values.
                    String notice = r.readUTF8AsStringWithULEB128Length();
                    LogHelper.log("notice+++++++++" + notice);
                    if (!TextUtils.isEmpty(notice)) {
                        try {
                            JSONObject object = new JSONObject(notice);
                            mAnnouncementType = object.optInt("type");
                            mAnnouncementVersion = object.optInt("version");
                            mAnnouncementUrl = object.optString("url");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Only interval is taken from this JSON. An empty string leaves mInterval at
                    // its previous value, which is -1 before any success.
                    String loginPrompt = r.readUTF8AsStringWithULEB128Length();
                    LogHelper.log("loginPrompt+++++++++" + loginPrompt);

                    if (!TextUtils.isEmpty(loginPrompt)) {
                        try {
                            JSONObject object = new JSONObject(loginPrompt);
                            mInterval = object.optInt("interval");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    LogHelper.log("mInterval+++++++++" + mInterval);
                    LogHelper.log("mAnnouncementType+++++++++" + mAnnouncementType);
                    LogHelper.log("mAnnouncementVersion+++++++++" + mAnnouncementVersion);
                    LogHelper.log("mAnnouncementUrl+++++++++" + mAnnouncementUrl);

                    // Unlike the JSON-derived fields, mAreaCode is replaced even when the reply
                    // holds an empty string, which overrides the default.
                    mAreaCode = r.readUTF8AsStringWithULEB128Length();
                    mUnderAgeVersion = r.readU64();
                    mUnderAgeUrl = r.readUTF8AsStringWithULEB128Length();
                    LogHelper.log("mAreaCode+++++++++" + mAreaCode);
                    mPubId = r.readU64();
                    cmccUrl = r.readUTF8AsStringWithULEB128Length();
                    ctccUrl = r.readUTF8AsStringWithULEB128Length();
                    cuccUrl = r.readUTF8AsStringWithULEB128Length();
                    LogHelper.log("mPubId+++++++++" + LoginInfo.mPubId);
                    LogHelper.log("cmccUrl+++++++++" + cmccUrl);
                    LogHelper.log("ctccUrl+++++++++" + ctccUrl);
                    LogHelper.log("cuccUrl+++++++++" + cuccUrl);
                    LogHelper.log("mAgreeMentVersion+++++++++" + mAgreeMentVersion);
                    LogHelper.log("mPrivacyVersion+++++++++" + mPrivacyVersion);
                    LogHelper.log("mUnderAgeVersion+++++++++" + mUnderAgeVersion);
                    LogHelper.log("mAgreeMentUrl+++++++++" + mAgreeMentUrl);
                    LogHelper.log("mPrivacyUrl+++++++++" + mPrivacyUrl);
                    LogHelper.log("mUnderAgeUrl+++++++++" + mUnderAgeUrl);
                    // Success depends only on whether at least one login type was parsed; for
                    // example, a reply with 0 login types and 3 pay types still fails init.
                    if (mListLoginTypes.size() != 0) {
                        NPConst.INIT_SUCCESS=true;
                        initCallBack.onInitSuccess();
                    } else {
                        NPConst.INIT_SUCCESS=false;
                        initCallBack.onInitFail("");
                        if (NPSDKHelper.loginListener != null) {
                            NPSDKHelper.loginListener.loginFail("init_fail");
                        }
                    }

                } else {
                    initCallBack.onInitFail("");
                    if (NPSDKHelper.loginListener != null) {
                        NPSDKHelper.loginListener.loginFail("init_fail");
                    }
                    // On this path the flag is set after the callbacks run, so a callback that
                    // reads NPConst.INIT_SUCCESS still sees its prior value.
                    NPConst.INIT_SUCCESS=false;

                }
            }
        });
    }

    /**
     * Requests the pre-fetched mobile number, passing a null callback, only when the UI type is
     * one-key, the login flag is set, OneKeyManager has finished init and no prefetch is running.
     * Because of the last check, this method never starts a second prefetch while one is in
     * progress.
     */
    private static void checkWhetherPreMobile(Context activity) {
        if (mType == LoginUIiType.LOGIN_TYPE_ONEKEY && IUtils.getLoginFlag() && OneKeyManager.getInstance().isInitSuccess() && !OneKeyManager.getInstance().isPrefetching()) {
            OneKeyManager.getInstance().getPreMobileNumber(null);
        }
    }




}
