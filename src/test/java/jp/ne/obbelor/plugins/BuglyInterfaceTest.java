/*
 * Calls the crash-reporting bridge in order (init with a Cocos2dxActivity, user id, log line,
 * key-value pair), then reads the stored value back from the crash reporter's user data by key.
 */
package jp.ne.obbelor.plugins;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuglyInterfaceTest {

    @Test
    public void callsReachTheCrashReporter() {
        Activity activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        BuglyInterface.init(activity);
        BuglyInterface.setUserIdentifier("player-1");
        BuglyInterface.writeLog("entered the shop");
        BuglyInterface.addKeyValue("stage", "12");
        assertEquals("12", com.tencent.bugly.crashreport.CrashReport.getUserData(activity, "stage"));
    }
}
