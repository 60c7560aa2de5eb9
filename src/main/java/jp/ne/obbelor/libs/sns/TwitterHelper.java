package jp.ne.obbelor.libs.sns;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterHelper {

	/**
	 * 定数類
	 */
	private static final String CONSUMER_KEY 			= "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET 		= "YOUR_CONSUMER_SECRET";
	/**
	 * Both keys in this preference file must be present for a token to load.
	 */
	private static final String PREFERENCE_NAME			= "TwitterAccessToken";
	private static final String KEY_TOKEN				= "Token";
	private static final String KEY_TOKEN_SECRET		= "TokenSecret";
	/**
	 * responseOAuth matches incoming URIs against the same literal, so a change here must be
	 * repeated there.
	 */
	private static final String CALLBACK_URL			= "ambition-happy-app://twitter";

	/**
	 * オブジェクト系
	 */
    private Context _context;
	private Twitter _twitter;
	/**
	 * Exists only in memory between requestOAuth and responseOAuth, so a new TwitterHelper loses
	 * it.
	 */
	private RequestToken _requestToken;

    public TwitterHelper(Context context)
    {
    	// コンテキストの持ち回り
    	_context = context;
    }
    
    
    /**
     * Twitter OAuth トークンを保存済みなら True を返し、未保存なら認証ページを開く。
     */
    public boolean requestOAuth()
    {
   		// A stored token pair returns true at once, without contacting Twitter or opening a page.
   		if(loadAccessTokenFromPreferences() != null) {
   			return true;
    	}

		String authorizeUrl = null;

		try {
			_requestToken = _twitter.getOAuthRequestToken(CALLBACK_URL);
			authorizeUrl = _requestToken.getAuthorizationURL();
        } catch (TwitterException e) {
        	e.printStackTrace();
        }

        // A TwitterException leaves authorizeUrl null, which yields false and opens no browser.
        if(authorizeUrl == null) {
        	return false;
        }
        
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(authorizeUrl)); 
        _context.startActivity(intent);
        
		// True here means the page was opened, not that the user authorized.
		return true;
    }
    
    
    /**
     * Twitter OAuth トークンを取得して保存する。
     */
    public boolean responseOAuth(Intent intent) {

    	if(intent == null)
    	{
    		return false;
    	}
    	
    	if (intent.getData() == null){
    		return false;
    	}
    	
    	if(intent.getData().toString().startsWith("ambition-happy-app://twitter") != true)
    	{
    		return false;
    	}
    	
   		// If a token pair is already stored, the verifier is not exchanged and the Activity is not
   		// relaunched.
   		if(loadAccessTokenFromPreferences() != null) {
   			return true;
    	}
   		
		AccessToken accessToken = null;
		try{
			// getQueryParameter returns null when the redirect carries no oauth_verifier.
			String verifier = intent.getData().getQueryParameter("oauth_verifier");
			accessToken = _twitter.getOAuthAccessToken(_requestToken, verifier);
        } catch (TwitterException e) {
        	e.printStackTrace();
        }

        boolean ret = false;
        if(accessToken != null)
        {
            // Only a successful exchange is saved, and later calls find it through
            // loadAccessTokenFromPreferences.
            saveAccessTokenToPreferences(accessToken);
            ret = true;
        }

        // Relaunches the game Activity whether or not the exchange succeeded, taking the user back
        // from the browser.
        Intent activityIntent = new Intent(_context, SNSCooperation.class);
        _context.startActivity(activityIntent);
        
        return ret;
    }
    
    
    /**
     * テキストをツイートをする。
     */
    public boolean tweet(String tweetText)
    {
    	// SharedPreferences に保存された OAuth トークンを読み込みます。
   		if(loadAccessTokenFromPreferences() == null) {
   			// Returns false when no token pair is stored, without calling Twitter.
   			return false;
    	}
    	
   		boolean ret = true;
   		try {
   			_twitter.updateStatus(tweetText);
		} catch (TwitterException e) {
			e.printStackTrace();
			// Any TwitterException from the post becomes false, and its trace is printed.
			ret = false;
		}

		return ret;
    }
    
    
    /**
     * Twitter のアプリをインストールをせずに、Webブラウザでテキストをツイートする。
     */
    public boolean tweetWeb(String tweetText)
    {
    	String utf8TwiterEncodedMessage = null;
        try {
        	// Builds the same web intent URL as sendTwitterTextWeb and needs neither the Twitter
        	// app nor OAuth.
        	utf8TwiterEncodedMessage = "https://twitter.com/intent/tweet?text=" + URLEncoder.encode(tweetText, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        	e.printStackTrace();
        }
    	
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(utf8TwiterEncodedMessage)); 
        _context.startActivity(intent);
        
        // 成功
        return true;
    }
    
    /**
     * Twitter OAuth トークンを SharedPreferences store に保存します。
     */
    private void saveAccessTokenToPreferences(AccessToken accessToken) {

        SharedPreferences preferences = _context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_TOKEN, accessToken.getToken());
        editor.putString(KEY_TOKEN_SECRET, accessToken.getTokenSecret());
        // commit writes synchronously, so the pair is on disk before responseOAuth returns.
        editor.commit();
    }

    /**
     * Twitter OAuth 認証を SharedPreferences store よりロードします。
     */
    private AccessToken loadAccessTokenFromPreferences() {
       	SharedPreferences preferences = _context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
       	String token = preferences.getString(KEY_TOKEN, null);
       	String tokenSecret = preferences.getString(KEY_TOKEN_SECRET, null);
       	
        // If either half is missing, null is returned, which every caller here treats as not
        // authorized.
        if(token == null || tokenSecret == null) {
        	return null;
        }
        
        AccessToken accessToken = new AccessToken(token, tokenSecret);
    	return accessToken;
    }
    
    /**
     * Twitter アプリがインストールされているかどうか 
     */
    public boolean isTwitterInstalled()
    {
        try {
            // Uses the same installed check as LINE: NameNotFoundException maps to false.
            _context.getPackageManager().getApplicationInfo("com.twitter.android", PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {

            return false;
        }

    	return true;
    }
    
    /**
     * タイムラインにテキストを投稿する。
     */
    public boolean sendTwitterText(String tweetText)
    {
    	String utf8TwiterEncodedMessage = null;
        try {
        	utf8TwiterEncodedMessage = "twitter://post?message=" + URLEncoder.encode(tweetText, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        	e.printStackTrace();
        }
    	
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(utf8TwiterEncodedMessage)); 
        _context.startActivity(intent);
        
        // 成功
        return true;
    }
    
    /**
     * タイムラインにテキストを投稿する。
     */
    public boolean sendTwitterTextWeb(String tweetText)
    {
    	String utf8TwiterEncodedMessage = null;
        try {
        	// The web intent works in any browser. Spaces are encoded as "+", so "a b" becomes
        	// text=a+b.
        	utf8TwiterEncodedMessage = "https://twitter.com/intent/tweet?text=" + URLEncoder.encode(tweetText, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        	e.printStackTrace();
        }
    	
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(utf8TwiterEncodedMessage)); 
        _context.startActivity(intent);
        
        // 成功
        return true;
    }

}
