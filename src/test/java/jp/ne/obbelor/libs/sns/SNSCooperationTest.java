/*
 * Tests the share helpers. Once Create registers the activity, the install checks read the package
 * manager, and each send starts an ACTION_VIEW intent that next() reads back.
 */
package jp.ne.obbelor.libs.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SNSCooperationTest {

    @Test
    public void sharesStartTheIntentsOfTheirApps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SNSCooperation.Create(null, activity);
        assertFalse(SNSCooperation.isLineInstalled());
        assertFalse(SNSCooperation.isTwitterInstalled());
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        // Installing into the shadow package manager is enough to turn the check true.
        shadowOf(activity.getPackageManager()).installPackage(line);
        assertTrue(SNSCooperation.isLineInstalled());

        SNSCooperation.sendLineText("a b&c");
        // The text is form-encoded: a space becomes "+" and "&" becomes "%26".
        assertEquals("line://msg/text/a+b%26c", next(activity));
        SNSCooperation.sendTwitterText("hi there");
        // Only the prefix is checked, not the rest of the encoded message.
        assertTrue(next(activity).startsWith("twitter://post?message=hi"));
        SNSCooperation.sendTwitterTextWeb("hi there");
        assertTrue(next(activity).startsWith("https://twitter.com/intent/tweet?text=hi"));
    }

    private static String next(Activity activity) {
        // Pops the most recent start. If nothing was started it returns null, and the getAction
        // call fails.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
