/*
 * The game-facing account interface: init with a context, log in with a listener, and forward
 * activity lifecycle calls. It also covers binding, real-name registration, anti-addiction, roles,
 * the float view and the user center. Results come back through the listener passed to each call;
 * isLogined and isFloatOpen answer at once.
 */
package com.netease.npsdk.usercenter;

import android.app.Activity;
import android.content.Context;

import com.netease.npsdk.helper.NPInfoListener;

import java.util.Map;

/**
 * The account side of the SDK (NPUserCenter).
 */
public interface UserManager {

    void init(Context context);

    void login(Activity activity, NPLoginListener loginListener);

    void bindAccount(Activity activity, NPBindAccountListener listener);

    void logout(Activity activity);

    void enterUserPlatform(Activity activity);

    void hideFloatView(Activity activity);

    void exit(Activity activity);

    void onPause(Activity activity);

    void onResume(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void realNameRegister(Activity activity, String name, String mobileNum, String IDNum, NPRealNameRegListener callBack);

    void antiAddictionQuery(Activity activity, NPInfoListener callback);

    void showFloatView(Activity activity, int type);

    boolean isLogined();

    /**
     * Free-form string pairs for calls that no named method covers.
     */
    void extendFunction(Activity activity, Map<String, String> args);

    void switchAccount(Activity activity);

    void submitRoleInfo(Activity activity, NPRoleInfo roleInfo, NPSubmitRoleListener submitRoleListener);

    void showUserCenter(Activity activity);

    boolean isFloatOpen();
}
