/*
 * Holds Facebook sharing state: a context, a Handler, a token and a description.
 */
package jp.ne.obbelor.libs.sns;

import android.content.Context;
import android.os.Handler;

public class FacebookHelper {

	/**
	 * 情報の持ち回り
	 */
    private Context _context;
    /**
     * A Handler created with no arguments binds to the Looper of the constructing thread, so this
     * object must be built on a thread that has one.
     */
    private Handler _handler = new Handler();

    private String _facebookToken;
    private String _description;


}
