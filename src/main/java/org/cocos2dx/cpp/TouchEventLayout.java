/*
 * Overlay layout for a YouTube player. Once a player, a view and a rect are set and AppActivity
 * reports the player ready, a press outside the rect pauses playback, hides both views and
 * notifies native code on the GL thread.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

public class TouchEventLayout extends LinearLayout {

    private YouTubePlayer _youtubePlayer;
    private YouTubePlayerView _youtubeView;
    private Rect _rect;
    private boolean onPause;

    private static final String TAG = "YouTube TouchEventLayout";

    public TouchEventLayout(Context context)
    {
        super(context);
    }

    public TouchEventLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs, 0);
    }

    /**
     * Both arguments must be non-null to be stored; otherwise the previous player and view remain
     * and false is returned.
     */
    public boolean setYouTubePlayer(YouTubePlayer player, YouTubePlayerView view) {
        if(player != null && view != null) {
            _youtubePlayer = player;
            _youtubeView = view;
            onPause = false;
            return true;
        }
        else
        {
            Log.d(TAG, "Youtube Player or Youtube View doesn't exist");
            return false;
        }
    }

    public void setYoutubeRect(Rect rect)
    {
        _rect = rect;
        // A null rect throws here when its size is logged.
        Log.d(TAG, "setYoutubeRect " + rect.width() + " " +rect.height());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if(_youtubePlayer != null && _rect != null && AppActivity.isPlayerReady == true)
        {
            if (ev.getAction() == MotionEvent.ACTION_DOWN)
            {
                // Coordinates are truncated, so a tap at (120.7, 40.2) tests the point (120, 40)
                // against the rect.
                if (_rect.contains((int)ev.getX(), (int)ev.getY()))
                {
                    Log.d(TAG, "TOUCH INSIDE YOUTUBE VIEW");
                }
                else
                {
                    _youtubePlayer.pause();
                    AppActivity._onStop = true;
                    // Clearing the ready flag makes the check above fail, so later touches reach
                    // the children normally until the flag is set again.
                    AppActivity.isPlayerReady = false;
                    Log.d(TAG, "OUT OF YOUTUBE VIEW -> EXIT FROM YOUTUBE VIEW");

                    this.setVisibility(View.GONE);
                    _youtubeView.setVisibility(View.GONE);

                    AppActivity._appActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "callCppVideoPopupDidDisappearCallback");
                            // Passes false as isNextVideoLoaded.
                            AppActivity._youtubeAndroidPlayerAPI.callCppVideoPopupDidDisappearCallback(false);
                        }
                    });
                }
            }

            // While ready, every gesture is intercepted, inside or outside the rect, so the
            // children never receive it.
            return true;
        }

        return super.onInterceptTouchEvent(ev);
    }

}
