package com.netease.nis.quicklogin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.netease.nis.quicklogin.listener.QuickLoginPreMobileListener;
import com.netease.nis.quicklogin.listener.QuickLoginTokenListener;
import com.netease.nis.quicklogin.utils.IConstants;

/**
 * Stand-in for the carrier one-key login SDK (com.netease.nis.quicklogin), which
 * cannot be had here. It answers as a phone with a China Mobile SIM would, on the main thread: the
 * prefetch gives the masked number of the SIM, onePass gives an operator token and an access code.
 * The carrier would tell the game server the number behind the access code; here the access code
 * is the number itself, which the stand-in server takes for login type 11.
 */
public class QuickLogin {
    /** The number of the stand-in SIM. */
    private static final String SIM_NUMBER = "13800138000";
    private static QuickLogin sInstance;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mToken;

    /**
     * The context and business id are ignored, and a single instance serves every caller.
     */
    public static synchronized QuickLogin getInstance(Context context, String businessId) {
        if (sInstance == null) {
            sInstance = new QuickLogin();
        }
        return sInstance;
    }

    /**
     * Empty here, so both timeouts are ignored, while the carrier SDK uses them to bound its
     * requests.
     */
    public void setPrefetchNumberTimeout(int timeout) {
    }

    public void setFetchNumberTimeout(int timeout) {
    }

    public IConstants.OperatorType getOperatorType(Context context) {
        return IConstants.OperatorType.TYPE_CM;
    }

    public void prefetchMobileNumber(final QuickLoginPreMobileListener listener) {
        mToken = "yd" + Long.toHexString(System.nanoTime());
        final String token = mToken;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetMobileNumberSuccess(token, SIM_NUMBER.substring(0, 3) + "****" + SIM_NUMBER.substring(7));
            }
        });
    }

    public void onePass(final QuickLoginTokenListener listener) {
        final String token = mToken;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (token == null) {
                    listener.onGetTokenError("", "no number prefetched");
                } else {
                    listener.onGetTokenSuccess(token, SIM_NUMBER);
                }
            }
        });
    }
}
