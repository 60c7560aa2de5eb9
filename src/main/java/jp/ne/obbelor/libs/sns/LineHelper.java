package jp.ne.obbelor.libs.sns;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LineHelper {

	/**
	 * 情報の持ち回り
	 */
    private Context _context;
    
    /**
     * コンストラクタ
     */
    public LineHelper(Context context) {

    	// 情報の持ち回り
    	_context = context;
    }

    /**
     * LINEアプリがインストールされているかどうか 
     */
    public boolean isLineInstalled()
    {
        try {
            // Only the outcome of the lookup matters: NameNotFoundException means the package is
            // absent, and the returned info is discarded.
            _context.getPackageManager().getApplicationInfo("jp.naver.line.android", PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {

            return false;
        }

    	return true;
    }
    
    /**
     * タイムラインにテキストを投稿する。
     */
    public boolean sendLineText(String text)
    {
    	String utf8LineEncodedMessage = null;
        try {
        	utf8LineEncodedMessage = "line://msg/text/" + URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        	e.printStackTrace();
        }
    	
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(utf8LineEncodedMessage)); 
        // If no installed app handles the link, startActivity throws ActivityNotFoundException
        // instead of returning false.
        _context.startActivity(intent);
        
        // 成功
        return true;
    }
}
