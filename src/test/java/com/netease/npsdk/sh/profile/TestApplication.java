/*
 * onCreate builds an actual FloatViewService through Robolectric and registers its onBind result
 * for the service's component name. Any bindService to FloatViewService in any test therefore
 * connects with that created service's binder.
 */
package com.netease.npsdk.sh.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.netease.npsdk.sh.floatview.FloatViewService;

import org.robolectric.Robolectric;

/**
 * The application of every test (robolectric.properties): binding FloatViewService, as
 * NPUserCenter.init does, hands over the service's own binder, as a device would; Robolectric
 * would hand over null.
 */
public class TestApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, FloatViewService.class),
                Robolectric.setupService(FloatViewService.class).onBind(null));
    }
}
