/*
 * Handles startup and lifecycle for the platform services, and is driven by calls from a hosting
 * Activity. onCreate checks the READ_PHONE_STATE permission first. If the permission is missing,
 * it requests it and leaves setup to onRequestPermissionsResult. initializeInstances reads channel
 * IDs from the app's manifest meta-data into AmbStorePlatform. It then initialises the account,
 * tracking and store classes and starts NEOnlineHelper. The other lifecycle methods pass the
 * activity on to the matching NEOnlineHelper call.
 */
package jp.ne.obbelor.libs.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.netease.nusdk.helper.NEOnlineHelper;
import com.netease.nusdk.helper.NEOnlineInitListener;

import jp.ne.obbelor.libs.AmbStorePlatform;
import jp.ne.obbelor.libs.account.netease.NetEaseAccount;
import jp.ne.obbelor.libs.purchasing.implement.AmbStoreController;
import jp.ne.obbelor.libs.tracking.netease.NetEaseTracking;

public class PlatformActivity
{
    private static final String TAGNAME = "PlatformActivity";
    
    /**
     * These are the manifest meta-data keys that initializeInstances reads. Each DEFAULT value "0"
     * is stored when a key is absent or the package lookup fails.
     */
    private static final String PLATFORM_ID = "com.snowfish.channelid";
    private static final String DEFAULT_PLATFORM_ID = "0";
    private static final String SUB_PLATFORM_ID = "com.sub.channelid";
    private static final String DEFAULT_SUB_PLATFORM_ID = "0";
    
    public void onCreate(Bundle savedInstanceState, Activity activity)
    {
        // 必要なパーミッションがまだ許可されていないか調べる
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            // 許可されていないパーミッションが１つでもあればパーミッションを取得する
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 0x1);
            // Setup waits for onRequestPermissionsResult, which runs after the user answers.
            // Returning here stops initializeInstances from running a second time.
            return;
        }
        // The permission is already granted, so no result callback will come; setup runs now.
        this.initializeInstances(activity);
    }
    
    public void onPause(Activity activity)
    {
        NEOnlineHelper.onPause(activity);
    }
    
    public void onResume(Activity activity)
    {
        NEOnlineHelper.onResume(activity);
    }
    
    public void onStop(Activity activity)
    {
        NEOnlineHelper.onStop(activity);
    }
    
    public void onRestart(Activity activity)
    {
        NEOnlineHelper.onRestart(activity);
    }
    
    public void onDestroy(Activity activity)
    {
        NEOnlineHelper.onDestroy(activity);
    }
    
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
    
    }
    
    /**
     * パーミッション要求の結果を受け、各クラスのインスタンスを初期化する
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // This runs whatever the request code and grant results are, so setup goes ahead even when
        // the permission is refused.
        this.initializeInstances(activity);
    }
    
    /**
     * チャンネルIDを設定し、各クラスのインスタンスを初期化する
     */
    protected void initializeInstances(Activity activity)
    {
        String platformId;
        String subPlatformId;
        //
        // PlatformId
        //
        try
        {
            String packageName = activity.getPackageName();
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if(appInfo.metaData.containsKey(PLATFORM_ID) == true)
            {
                Log.d(TAGNAME, "PlatformType true");
                platformId = appInfo.metaData.getString(PLATFORM_ID);
                AmbStorePlatform.setChannelId(platformId);
            }
            else
            {
                Log.d(TAGNAME, "PlatformType false");
                AmbStorePlatform.setChannelId(DEFAULT_PLATFORM_ID);
            }
            Log.d(TAGNAME, "PlatformType try:" + AmbStorePlatform.getChannelId());
        }
        catch(PackageManager.NameNotFoundException e)
        {
            // The package lookup failed, so the stored channel ID falls back to "0".
            platformId = DEFAULT_PLATFORM_ID;
            AmbStorePlatform.setChannelId(platformId);
            Log.d(TAGNAME, "PlatformType catch:" + platformId);
        }
        
        //
        // SubPlatformId
        //
        try
        {
            String packageName = activity.getPackageName();
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // metaDataにSUB_PLATFORM_ID文字列が存在するか
            if(appInfo.metaData.containsKey(SUB_PLATFORM_ID))
            {
                Log.d(TAGNAME, "SubPlatformType true");
                
                // SUB_PLATFORM_ID文字列取得
                subPlatformId = appInfo.metaData.getString(SUB_PLATFORM_ID);
                
                // intの場合があるので再取得
                if(subPlatformId == null)
                {
                    // Bundle.getString returns null when the manifest value was parsed as an
                    // integer. For example, android:value="12" is stored as the int 12, so it is
                    // read again with getInt and becomes "12". getInt gives 0 for any other type,
                    // which yields "0".
                    subPlatformId = String.valueOf(appInfo.metaData.getInt(SUB_PLATFORM_ID));
                }
                AmbStorePlatform.setSubChannelId(subPlatformId);
            }
            else
            {
                Log.d(TAGNAME, "SubPlatformType false");
                AmbStorePlatform.setSubChannelId(DEFAULT_SUB_PLATFORM_ID);
            }
            Log.d(TAGNAME, "SubPlatformType try:" + AmbStorePlatform.getSubChannelId());
        }
        catch(PackageManager.NameNotFoundException e)
        {
            subPlatformId = DEFAULT_SUB_PLATFORM_ID;
            AmbStorePlatform.setSubChannelId(subPlatformId);
            Log.d(TAGNAME, "SubPlatformType catch:" + subPlatformId);
        }
        
        // The channel IDs are stored before these classes are initialised. NEOnlineHelper.onCreate
        // runs last, after NetEaseAccount has registered its login listener.
        NetEaseAccount.init(activity);
        NetEaseTracking.init(activity);
        AmbStoreController.init(activity);
        NEOnlineHelper.onCreate(activity, new NEOnlineInitListener()
        {
            @Override
            public void onResponse(String result, String arg0)
            {
                if(result.equalsIgnoreCase("success"))
                {
                }
                else if(result.equalsIgnoreCase("fail"))
                {
                }
            }
        });
    }
}
