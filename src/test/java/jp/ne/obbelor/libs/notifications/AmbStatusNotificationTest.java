/*
 * Tests scheduled status notifications against WorkManager's test driver. setUp installs a test
 * WorkManager with a synchronous executor, so work runs on the calling thread. It also sets up a
 * Cocos2dxActivity and fetches the NotificationManager. Tests schedule work under unique names,
 * mark a work's initial delay met with fire(), and then read the posted notifications or the work
 * states.
 */
package jp.ne.obbelor.libs.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AmbStatusNotificationTest {
    private Context context;
    private NotificationManager manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Must run before any schedule call, so the WorkManager used is this test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        Robolectric.buildActivity(Cocos2dxActivity.class).setup();
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private WorkInfo work(String tag) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(tag).get();
        // Takes the first entry for the unique name; it throws IndexOutOfBoundsException if
        // nothing was ever enqueued under it.
        return infos.get(0);
    }

    private void fire(String tag) throws Exception {
        // Skips the 60-unit delay: the worker runs at once on the synchronous executor, and idle()
        // then runs anything it posted to the main looper.
        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(work(tag).getId());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduledNotificationIsPostedWhenItsDelayIsMet() throws Exception {
        AmbStatusNotification notification = new AmbStatusNotification();
        notification.schedule("stamina", 60, "Stamina is full", true);
        // Nothing is posted while the delay is still pending.
        assertEquals(0, shadowOf(manager).size());

        fire("stamina");

        // The notification is posted under the work's name as its tag, with id 0.
        Notification posted = shadowOf(manager).getNotification("stamina", 0);
        assertEquals("Game", shadowOf(posted).getContentTitle().toString());
        assertEquals("Stamina is full", shadowOf(posted).getContentText().toString());
        assertEquals(context.getResources().getIdentifier("ic_notify", "drawable", context.getPackageName()),
                posted.getSmallIcon().getResId());
        assertEquals("cocos2dxgame://org.cocos2dx.cpp",
                shadowOf(posted.contentIntent).getSavedIntent().getDataString());
        // The content intent opens the cocos2dxgame URI and is created immutable.
        assertTrue(shadowOf(posted.contentIntent).isImmutable());
    }

    @Test
    public void cancelledOrEmptyNotificationsPostNothing() throws Exception {
        AmbStatusNotification notification = new AmbStatusNotification();
        notification.schedule("a", 60, "first", false);
        notification.schedule("b", 60, "second", false);
        notification.schedule("empty", 60, "", false);

        fire("empty");
        // An empty message still lets the work succeed, but nothing is posted.
        assertEquals(WorkInfo.State.SUCCEEDED, work("empty").getState());
        assertEquals(0, shadowOf(manager).size());

        // Cancelling by name touches only that work; "b" stays enqueued until cancelAll.
        notification.cancel("a");
        assertEquals(WorkInfo.State.CANCELLED, work("a").getState());
        assertEquals(WorkInfo.State.ENQUEUED, work("b").getState());
        notification.cancelAll();
        assertEquals(WorkInfo.State.CANCELLED, work("b").getState());
        notification.end();
    }
}
