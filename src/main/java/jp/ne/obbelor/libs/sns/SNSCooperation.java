/*
 * Acts as the Cocos2d-x Activity for the game. It loads the native library and exposes static
 * methods that game scripts call to reach the LINE and Twitter helpers. The helpers live in static
 * fields shared by every static call. Create fills them from any Context, and onCreate replaces
 * them with helpers bound to this Activity. The static methods read those fields directly, so one
 * of the two must run before scripts call in. The Facebook, Tapjoy and completion-report methods
 * have empty bodies.
 */
package jp.ne.obbelor.libs.sns;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class SNSCooperation extends Cocos2dxActivity {

    /**
     * 外部ライブラリの利用準備 : オブジェクト系
     */
    private static LineHelper _lineHelper = null;
    private static TwitterHelper _twitterHelper = null;

    /**
     * 外部ライブラリの利用準備 : 定数系
     */
    static String FACEBOOK_APP_ID;
    static String PUSH_SENDER_ID = "YOUR_PUSH_SENDER_ID";	// NOTE : プロジェクト番号

    /**
     * 外部ライブラリの利用準備 : ヘルパーの生成
     */
    public static void Create(Bundle savedInstanceState, Context context) {
        // Helpers built here are replaced when onCreate runs later.
        _lineHelper = new LineHelper(context);
        _twitterHelper = new TwitterHelper(context);
    }

    /***
     * スクリプトからのアクセス
     */
    public static boolean isLineInstalled() {
    	// Throws NullPointerException if neither Create nor onCreate has run yet.
    	return _lineHelper.isLineInstalled();	
    }

    public static boolean isTwitterInstalled() {
    	return _twitterHelper.isTwitterInstalled();
    }

    public static void sendTwitterText(final String text) {
    	_twitterHelper.sendTwitterText(text);
    }

    public static void sendLineText(final String text) {
    	// The helper's boolean result is dropped, so scripts get no success flag from these send
    	// methods.
    	_lineHelper.sendLineText(text);
    }

    public static void sendTwitterTextWeb(final String text) {
    	_twitterHelper.sendTwitterTextWeb(text);
    }

    public static void sendFacebookText(final String text) {
    }
    
    public static void sendFacebookDialog() {
    }
    
    public static void sendFacebookDialogWithDescription(String description) {
    }

    public static void setTapjoyUserId(final String userId) {
    }
    
    public static void sendLoginCompleted() {
    }
    
    public static void sendTutorialCompleted() {
    }

    public static void sendInviteCompleted() {
    }
    
    public static void sendPaymentCompleted(final String param, float purchaseAmount) {
    }

    public static void loginFacebook() {
    }

    /**
     * Cocos2dxActivityの上書き
     */
    static
    {
        // Runs once when the class is first initialized, so the native library is loaded before
        // the Activity is created.
        System.loadLibrary("cocos2dcpp");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

        // Passing the Activity as the Context lets the helpers' startActivity calls run from an
        // Activity context.
        _lineHelper = new LineHelper(this);
        _twitterHelper = new TwitterHelper(this);
    }

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}
	
    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // should create stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }	
	
	@Override
	public void onNewIntent(Intent intent) {
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
        // getIntent() returns the intent stored for this Activity, and onNewIntent below stores
        // nothing. An intent delivered to a running instance therefore does not reach this check.
        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri != null) {
            	uri.getHost();
            }
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}

    /**
     * The body is empty and does not call super, so results from any activity started elsewhere
     * end here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
