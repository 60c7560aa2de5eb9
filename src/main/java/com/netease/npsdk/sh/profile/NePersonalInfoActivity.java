/*
 * Edits the current user's avatar and nickname. It starts from UserInfo, fetches the list of
 * avatars on a network thread, and adds one tappable image per URL on the UI thread. A tap only
 * changes the preview and mAvatarUrl. Save copies the nickname and the selected URL back into
 * UserInfo and returns RESULT_OK, while back leaves UserInfo unchanged.
 */
package com.netease.npsdk.sh.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.base.NPExecutor;
import com.netease.npsdk.sh.customview.BaseActivity;
import com.netease.npsdk.sh.customview.NeCircleImageView;
import com.netease.npsdk.sh.tool.HttpUtils;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.LogHelper;
import com.netease.npsdk.utils.ResourceUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料：换头像（从服务器的头像列表 NPConst.GET_USER_AVATARS 中选）和改昵称。保存时写入
 * UserInfo 并 setResult(RESULT_OK)，调用方在 onActivityResult 中重新读取 UserInfo。
 */
public class NePersonalInfoActivity extends BaseActivity {

    private NeCircleImageView imIcon;
    private EditText etNickName;
    private LinearLayout llAvatars;
    /**
     * 选中的头像地址，保存时才写入 UserInfo
     */
    private String mAvatarUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen(true);
        setContentView(ResourceUtils.getLayoutId(this, "ne_sh_personal_info"));
        imIcon = (NeCircleImageView) findViewById(ResourceUtils.getResourceId(this, "user_icon"));
        etNickName = (EditText) findViewById(ResourceUtils.getResourceId(this, "nick_name"));
        llAvatars = (LinearLayout) findViewById(ResourceUtils.getResourceId(this, "avatar_list"));
        findViewById(ResourceUtils.getResourceId(this, "back")).setOnClickListener(this);
        findViewById(ResourceUtils.getResourceId(this, "save")).setOnClickListener(this);
        etNickName.setText(UserInfo.getUserName());
        // Also sets mAvatarUrl, so saving without picking anything keeps the current avatar URL.
        showAvatar(UserInfo.getAvatarUrl());
        loadAvatars();
    }

    private void showAvatar(String url) {
        mAvatarUrl = url;
        // For an empty or null URL, mAvatarUrl is still updated but the image view keeps whatever
        // it showed.
        if (!TextUtils.isEmpty(url)) {
            ImageLoader.getInstance().displayImage(url, imIcon, mOptions);
        }
    }

    /**
     * 头像列表 {"status":200,"data":["url", ...]}，每个头像一格，点击选中
     */
    private void loadAvatars() {
        // The request runs on the NetworkIO executor, and the parsing moves back to the UI thread
        // because it adds views.
        NPExecutor.NetworkIO.execute(new Runnable() {
            @Override
            public void run() {
                final String resp = HttpUtils.postRequest(NPConst.GET_USER_AVATARS, "{}");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty or null response leaves the avatar list empty, with no message
                        // shown.
                        if (TextUtils.isEmpty(resp)) {
                            return;
                        }
                        try {
                            JSONObject obj = new JSONObject(resp);
                            JSONArray data = obj.optJSONArray("data");
                            // The status is checked in the loop condition, so a status other than
                            // 200 or a missing data array runs zero times. For example, status 200
                            // with three URLs adds three cells.
                            for (int i = 0; obj.optInt("status") == 200 && data != null && i < data.length(); i++) {
                                addAvatar(data.getString(i));
                            }
                        } catch (JSONException e) {
                            // Cells already added before a parse error stay in the list.
                            LogHelper.log("avatars: " + resp);
                        }
                    }
                });
            }
        });
    }

    private void addAvatar(final String url) {
        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Each cell is a 56dp square, with the image center-cropped to fill it.
        iv.setLayoutParams(new LinearLayout.LayoutParams(dip2pixel(56), dip2pixel(56)));
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changes only the preview and the pending URL. UserInfo is untouched until save.
                showAvatar(url);
            }
        });
        ImageLoader.getInstance().displayImage(url, iv, mOptions);
        llAvatars.addView(iv);
    }

    @Override
    public void onNoDoubleClick(View v) {
        int id = v.getId();
        if (id == ResourceUtils.getResourceId(this, "back")) {
            finish();
        } else if (id == ResourceUtils.getResourceId(this, "save")) {
            // The trimmed nickname is stored even when empty. Saving changes only UserInfo, and
            // nothing is sent from here.
            UserInfo.setUserName(etNickName.getText().toString().trim());
            UserInfo.setAvatarUrl(mAvatarUrl);
            // Back finishes without setResult, so the caller receives RESULT_CANCELED.
            setResult(RESULT_OK);
            finish();
        }
    }
}
