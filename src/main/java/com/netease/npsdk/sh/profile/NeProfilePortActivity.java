/*
 * Shows the player's profile screen in a portrait layout, where the user can open help, switch
 * account, change password, bind an account or edit personal info. initView binds each view by
 * resource name and makes the activity the click listener for the buttons, and onNoDoubleClick
 * picks an action by matching the clicked id against those names. Web pages open in
 * NeWebViewActivity, driven by static NPConst flags and intent extras. onResume and
 * onActivityResult read the static UserInfo state again, so changes made elsewhere appear when the
 * screen returns. A "FinishProfile" broadcast, listened for from onCreate until onDestroy,
 * finishes the activity.
 */
package com.netease.npsdk.sh.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.npsdk.base.LoginConst;
import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.sh.customview.BaseActivity;
import com.netease.npsdk.sh.customview.NeCircleImageView;
import com.netease.npsdk.sh.login.NeWebViewActivity;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.sh.login.bean.LoginSettings;
import com.netease.npsdk.sh.login.bean.LoginType;
import com.netease.npsdk.sh.tool.AccountUtil;
import com.netease.npsdk.sh.tool.ToolUtils;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;
import com.netease.npsdk.utils.ResourceUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 个人中心
 */
public class NeProfilePortActivity extends BaseActivity {

    /**
     * 昵称,ID
     */
    private TextView tvUserName, tvUserId;

    private Button btnUserHelp;
    /**
     * 提示绑定账号
     */
    private LinearLayout llReming;
    /**
     * 头像
     */
    private NeCircleImageView imIcon;

    /**
     * Set from the "user_name" extra and used only for the first name shown; onResume replaces the
     * label with UserInfo.getUserName().
     */
    private String mUserName;

    private Button btnChangeUser;

    private Button btnUserBind;

    private Button btnChangePass;

    private Button btnUserProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen(true);
        setContentView(ResourceUtils.getLayoutId(this,
                "ne_sh_user_profile_port"));
        mUserName = getIntent().getStringExtra("user_name");
        initView();

        // Registration follows initView and is undone in onDestroy; while it is active any
        // "FinishProfile" broadcast finishes this activity.
        IntentFilter filter = new IntentFilter();
        filter.addAction("FinishProfile");
        registerReceiver(broadcastReceiver, filter);


    }

    /**
     * 广播接收者
     */
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();

        }
    };

    @Override
    public boolean canLandScreen() {
        return false;
    }

    private void initView() {
        // Each view is found by name through ResourceUtils and used without a null check, so the
        // portrait layout must define every id looked up here.
        TextView tvSdkVersion = (TextView) findViewById(ResourceUtils.getResourceId(this, "boltend_sdk_version"));
        String prefix = ResourceUtils.getString(this, "ne_sh_version_prefix");
        tvSdkVersion.setText(prefix+NPConst.NPSDK_VERSION);
        llReming = (LinearLayout) findViewById(ResourceUtils.getResourceId(this,
                "reming"));
        ImageView imBack = (ImageView) findViewById(ResourceUtils.getResourceId(this,
                "back"));
        imBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imIcon = (NeCircleImageView) findViewById(ResourceUtils.getResourceId(
                this, "user_icon"));
        // The default avatar goes in as background before ImageLoader starts loading with the
        // inherited mOptions, so it shows while the image loads; with an empty URL nothing is
        // changed.
        if (!TextUtils.isEmpty(UserInfo.getAvatarUrl())) {
            imIcon.setBackgroundResource(ResourceUtils.getDrawableId(getApplicationContext(), "ne_sh_avatar_default"));
            ImageLoader.getInstance().displayImage(
                    UserInfo.getAvatarUrl(), imIcon, mOptions);
        }
        tvUserName = (TextView) findViewById(ResourceUtils.getResourceId(this,
                "user_name"));
        tvUserId = (TextView) findViewById(ResourceUtils.getResourceId(this,
                "user_id"));
        // The intent name is shown only if non-empty, and onResume overwrites it with the UserInfo
        // name.
        if (!ToolUtils.isEmtpty(mUserName)) {
            tvUserName.setText(mUserName);
        }


        btnUserProfile = (Button) findViewById(ResourceUtils.getResourceId(this,"user_profile"));
        btnUserProfile.setOnClickListener(this);

        btnChangeUser = (Button) findViewById(ResourceUtils.getResourceId(this,
                "change_user"));
        btnChangeUser.setOnClickListener(this);
        btnUserBind = (Button) findViewById(ResourceUtils.getResourceId(this,
                "bind_account"));
        btnUserBind.setOnClickListener(this);

        btnChangePass = (Button) findViewById(ResourceUtils.getResourceId(this,
                "change_pass"));
        Drawable drawable_right = ResourceUtils.getDrawable(this,"ne_sh_btn_sdk_user_next_page");
        drawable_right.setBounds(0,0,drawable_right.getMinimumWidth(), drawable_right.getMinimumHeight());
        btnChangePass.setOnClickListener(this);
        btnUserHelp = (Button) findViewById(ResourceUtils.getResourceId(this,
                "user_help"));
        btnUserHelp.setOnClickListener(this);
    }

    /**
     * 根据UserInfo中Type判断是否显示绑定按钮
     */
    void showBindButton() {
        // Visibility is chosen by login type and LoginInfo.isRealNameAuth. btnChangePass and
        // btnUserProfile are only ever hidden here, so after one onResume hides them they stay
        // hidden for this activity's life. Example: type 7 with isRealNameAuth 1 hides change
        // password, personal info and the reminder but keeps bind visible.
        int type = UserInfo.getLoginType();
        switch (type) {
            // Type 5 alone shows the bind reminder; change password is hidden only when real-name
            // auth equals 1.
            case 5:
                if (LoginInfo.isRealNameAuth == 1) {
                    btnChangePass.setVisibility(View.GONE);
                }
                btnUserBind.setVisibility(View.VISIBLE);
                llReming.setVisibility(View.VISIBLE);
                break;
            // Types 8 and 9 follow the same steps: bind, personal info and reminder are hidden.
            case 8:
                if (LoginInfo.isRealNameAuth == 1) {
                    btnChangePass.setVisibility(View.GONE);
                }
                btnUserBind.setVisibility(View.GONE);
                btnUserProfile.setVisibility(View.GONE);
                llReming.setVisibility(View.GONE);
                break;
            case 9:
                if (LoginInfo.isRealNameAuth == 1) {
                    btnChangePass.setVisibility(View.GONE);
                }
                btnUserBind.setVisibility(View.GONE);
                btnUserProfile.setVisibility(View.GONE);
                llReming.setVisibility(View.GONE);
                break;
            case 7:
                if (LoginInfo.isRealNameAuth == 1) {
                    btnChangePass.setVisibility(View.GONE);
                }
                btnUserBind.setVisibility(View.VISIBLE);
                btnUserProfile.setVisibility(View.GONE);
                llReming.setVisibility(View.GONE);
                break;
            // These types hide bind and the reminder, then fall through to the empty default;
            // unlisted types leave every control as it was.
            case 1:
            case 11:
            case 2:
            case 3:
                btnUserBind.setVisibility(View.GONE);
                llReming.setVisibility(View.GONE);
            default:
                break;
        }
    }


    @Override
    public void onNoDoubleClick(View view) {
        // Each click looks the ids up again by name and tests them in order; an id that matches
        // none does nothing.
        int id = view.getId();
        // 常见问题和反馈中心
        if (id == ResourceUtils.getResourceId(this, "user_help")) {
            Intent intent = new Intent(this, NeWebViewActivity.class);
            // Written before the page starts so NeWebViewActivity is created with these static
            // values; they remain set after this screen is gone.
            NPConst.IS_USER_CENTER = true;
            NPConst.IS_EMAIL_LOGIN = false;
            intent.putExtra("url", NPConst.USER_HELP);
            // Started with request code 0 like the personal info page, so returning from help also
            // runs onActivityResult and refreshes avatar and name.
            startActivityForResult(intent, 0);

        } else if (id == ResourceUtils.getResourceId(this, "back")) {
            // The back image has its own finish listener from initView, so clicks on it reach that
            // listener, not this branch.
            finish();
        } // 切换账号
        else if (id == ResourceUtils.getResourceId(this, "change_user")) {
            // Clears the stored login setting, sends a broadcast whose action ends with the middle
            // app id, resets both login flags and finishes, leaving the next step to whoever
            // receives that broadcast.
            LoginSettings.getInstance(this).putLogin(false);
            Intent intent = new Intent();
            intent.setAction("ChangeUser_"+IUtils.getMiddleAppid());
            sendBroadcast(intent);
            IUtils.setLoginFlag(false);
            AccountUtil.setLoginFlag(this, false);
            finish();
        } // 修改密码
        else if (id == ResourceUtils.getResourceId(this, "change_pass")) {
            Intent intent = new Intent(this, NeWebViewActivity.class);
            NPConst.IS_USER_CENTER = true;
            NPConst.IS_EMAIL_LOGIN = false;
            NPConst.IS_CLICK_EMAIL_LOGIN = false;
            intent.putExtra("url", NPConst.USER_MANNAGE);
            // The "type" extra depends on login type; SMS and one-key logins send "mobile" when
            // getHasPswd() is 0 and "mobile_pass" otherwise, and unlisted types send no "type".
            switch (UserInfo.getLoginType()) {
                case LoginConst.LOGIN_TYPE_VISITOR:
                    intent.putExtra("type", "visitor");
                    break;
                case LoginConst.LOGIN_TYPE_FACEBOOK:
                    intent.putExtra("type", "facebook");
                    break;
                case LoginConst.LOGIN_TYPE_GOOGLE:
                    intent.putExtra("type", "google");
                    break;
                case LoginConst.LOGIN_TYPE_WX:
                    intent.putExtra("type", "wechat");
                    break;
                case LoginConst.LOGIN_TYPE_PHONE_SMS:
                case LoginConst.LOGIN_TYPE_ONEKEY:
                    if (UserInfo.getHasPswd() == 0) {
                        intent.putExtra("type", "mobile");
                    } else {
                        intent.putExtra("type", "mobile_pass");
                    }
                    break;
                case LoginConst.LOGIN_TYPE_PHONE_PSWD:
                    intent.putExtra("type", "mobile_pass");
                    break;
                case LoginConst.LOGIN_TYPE_EMAIL_PSWD:
                    intent.putExtra("type", "email");
                    break;
                default:
                    break;
            }
            startActivity(intent);

        } else if (id == ResourceUtils.getResourceId(this, "bind_account")) {
            Intent intent = new Intent(this, NeWebViewActivity.class);
            NPConst.IS_EMAIL_LOGIN = false;
            intent.putExtra("url", NPConst.REGISTER_URL);
            intent.putExtra("type", "mobile");
            // template is 1 when the region's login types include the needed one (3 for region 0,
            // 1 for region 1), else 3. Example: region 1 with types [3, 1] becomes true at the
            // second entry and stops; a region other than 0 or 1 skips both loops and gets 3.
            boolean isHave = false;
            switch (LoginInfo.mRegion) {
                case 0:
                    for (LoginType type : LoginInfo.mListLoginTypes) {
                        LogHelper.log("type+++++++++"+type.getType());
                        LogHelper.log("type1+++++++++3");
                        if (type.getType() == 3) {
                            isHave = true;
                            break;
                        } else {
                            isHave = false;
                        }
                    }
                    break;
                case 1:
                    for (LoginType type : LoginInfo.mListLoginTypes) {
                        if (type.getType() == 1) {
                            isHave = true;
                            break;
                        } else {
                            isHave = false;
                        }
                    }
                    break;

            }
            if (isHave) {
                intent.putExtra("template", 1);
            } else {
                intent.putExtra("template", 3);
            }
            // A "bind" extra of 1 or 2 is added only for visitor or WeChat logins.
            switch (UserInfo.getLoginType()) {
                case LoginConst.LOGIN_TYPE_VISITOR:
                    //1 游客
                    intent.putExtra("bind", 1);
                    break;
                case LoginConst.LOGIN_TYPE_WX:
                    //2 微信
                    intent.putExtra("bind", 2);
                    break;
                default:
                    break;
            }
            startActivity(intent);

        } else if (id == ResourceUtils.getResourceId(this, "user_profile")) {
            Intent intent = new Intent(this, NePersonalInfoActivity.class);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Called after onCreate and on each return, so name, tag and button visibility track the
     * current UserInfo and login type.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(!TextUtils.isEmpty(UserInfo.getAvatarUrl())) {
            imIcon.setBackgroundResource(ResourceUtils.getDrawableId(getApplicationContext(), "ne_sh_avatar_default"));
            ImageLoader.getInstance().displayImage(
                    UserInfo.getAvatarUrl(), imIcon, mOptions);
        }
        tvUserName.setText(UserInfo.getUserName());
        // The tag is shown only when the user id is not 0; otherwise the label keeps its previous
        // text.
        if (UserInfo.getUserId() != 0) {
            tvUserId.setText(UserInfo.getUserTag());
        }
        showBindButton();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       // Android delivers this before onResume, which repeats the avatar and name refresh and also
       // sets the tag and visibility; the request and result codes are not checked.
       LogHelper.log("url++++++++++"+UserInfo.getAvatarUrl());
        if(!TextUtils.isEmpty(UserInfo.getAvatarUrl())) {
            imIcon.setBackgroundResource(ResourceUtils.getDrawableId(getApplicationContext(), "ne_sh_avatar_default"));
            ImageLoader.getInstance().displayImage(
                    UserInfo.getAvatarUrl(), imIcon, mOptions);
        }
        tvUserName.setText(UserInfo.getUserName());
    }

    @Override
    public void onDestroy() {
        // Balances the registration made in onCreate, using the receiver field created with the
        // activity.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        super.onDestroy();
    }
}
