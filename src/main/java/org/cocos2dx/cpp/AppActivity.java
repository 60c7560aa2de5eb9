/*
 * Hosts the game engine and lays a hidden YouTube popup over it. onCreate builds the overlay and
 * starts the player once. The static methods, called from the game side through the static
 * _appActivity, show the popup, cue a video or close it on back. Static flags report whether the
 * popup is playing or was closed. Lifecycle and result callbacks go to PlatformActivity after the
 * engine's own handling, except in onDestroy, where super runs last.
 */
package org.cocos2dx.cpp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import org.cocos2dx.lib.Cocos2dxActivity;

import jp.ne.obbelor.libs.account.netease.NetEaseAccount;
import jp.ne.obbelor.libs.activity.PlatformActivity;
import jp.ne.obbelor.libs.purchasing.implement.AmbStoreController;
import jp.ne.obbelor.libs.sns.SNSCooperation;
import jp.ne.obbelor.plugins.BuglyInterface;
import jp.ne.obbelor.plugins.YoutubeAndroidPlayerAPI;

/**
 * The game's activity: the engine's view, the SDK through PlatformActivity, and the YouTube popup
 * (a player view under a TouchEventLayout that closes it on a tap outside the video).
 */
public class AppActivity extends Cocos2dxActivity {

    /** True while the popup is shown with its player ready. */
    public static boolean isPlayerReady = false;
    /** Set when the player closes the popup. */
    public static boolean _onStop = false;
    /**
     * Set in onCreate. showYoutubeView and cueNewVideo use it without a check, so they must only
     * be called after onCreate; handleBackButton returns false while it is still null.
     */
    public static AppActivity _appActivity = null;
    public static YoutubeAndroidPlayerAPI _youtubeAndroidPlayerAPI = null;

    private final PlatformActivity _platformActivity = new PlatformActivity();
    /**
     * Full-screen dimmed overlay that holds the player; its visibility is the popup's shown state,
     * read by onReady and handleBackButton.
     */
    private TouchEventLayout _touchEventLayout;
    private YouTubePlayerView _youtubeView;
    /**
     * Null until onReady runs; until then showing and cueing only change views, and onReady does
     * the playing and cueing.
     */
    private YouTubePlayer _youtubePlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _appActivity = this;
        _youtubeAndroidPlayerAPI = new YoutubeAndroidPlayerAPI();
        SNSCooperation.Create(savedInstanceState, this);
        BuglyInterface.init(this);
        // NotificationChannel exists only from API 26 (O); earlier versions skip this step and
        // need no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id),
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // createYoutubeView adds the overlay to mFrameLayout, so it must run after super.onCreate
        // has built the engine's layout.
        createYoutubeView();
        _platformActivity.onCreate(savedInstanceState, this);
    }

    private void createYoutubeView() {
        _touchEventLayout = new TouchEventLayout(this);
        _touchEventLayout.setGravity(Gravity.CENTER);
        _touchEventLayout.setBackgroundColor(Color.argb(160, 0, 0, 0));
        // The overlay and the player view both start GONE; showYoutubeView makes both visible, and
        // handleBackButton hides both.
        _touchEventLayout.setVisibility(View.GONE);
        _youtubeView = new YouTubePlayerView(this);
        // Automatic initialisation is turned off so that the explicit initialize call below sets
        // the listener and options.
        _youtubeView.setEnableAutomaticInitialization(false);
        _youtubeView.setVisibility(View.GONE);
        // Every layout pass hands the player's current bounds to the overlay, which needs them to
        // tell a tap on the video from a tap outside it.
        _youtubeView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                _touchEventLayout.setYoutubeRect(new Rect(left, top, right, bottom));
            }
        });
        _touchEventLayout.addView(_youtubeView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mFrameLayout.addView(_touchEventLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The player page is loaded at once (false: not only once a network callback comes).
        _youtubeView.initialize(new AbstractYouTubePlayerListener() {
            // Runs once, when the player page is up. It caches the player, passes it to the
            // overlay and cues any video id set before this point. It plays only if
            // showYoutubeView already made the overlay visible: a show call that came first found
            // no player, so playing and setting isPlayerReady fall to this callback.
            @Override
            public void onReady(@NonNull YouTubePlayer player) {
                _youtubePlayer = player;
                _touchEventLayout.setYouTubePlayer(player, _youtubeView);
                if (YoutubeAndroidPlayerAPI.youtubeVideoID != null) {
                    player.cueVideo(YoutubeAndroidPlayerAPI.youtubeVideoID, 0f);
                }
                if (_touchEventLayout.getVisibility() == View.VISIBLE) {
                    player.play();
                    isPlayerReady = true;
                }
            }
        }, false);
    }

    /**
     * Shows the popup and plays the cued video (at once, or when the player is ready).
     */
    public static void showYoutubeView() {
        // Views may only change on the UI thread, so the work is posted, and the caller, such as
        // the game thread, returns at once.
        _appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppActivity activity = _appActivity;
                // Clears the flag left by an earlier close, so the new showing is not read as
                // stopped.
                _onStop = false;
                activity._touchEventLayout.setVisibility(View.VISIBLE);
                activity._youtubeView.setVisibility(View.VISIBLE);
                // With no player yet, isPlayerReady stays false until onReady plays the video.
                if (activity._youtubePlayer != null) {
                    activity._youtubePlayer.play();
                    isPlayerReady = true;
                }
            }
        });
    }

    /**
     * Cues the video; before the player is ready, it is cued when it gets ready.
     */
    public static void cueNewVideo(final String videoId) {
        _appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Before onReady the player is null and nothing is cued here; onReady cues
                // YoutubeAndroidPlayerAPI.youtubeVideoID instead.
                if (_appActivity._youtubePlayer != null) {
                    _appActivity._youtubePlayer.cueVideo(videoId, 0f);
                }
            }
        });
    }

    /**
     * Closes the popup if it is shown, as a tap outside the video does; false when it is not.
     */
    public static boolean handleBackButton() {
        final AppActivity activity = _appActivity;
        // Visibility is read on the calling thread, so the answer reflects the overlay before the
        // queued close runs; when the popup is hidden, the back press is left to the caller.
        if (activity == null || activity._touchEventLayout.getVisibility() != View.VISIBLE) {
            return false;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity._youtubePlayer != null) {
                    activity._youtubePlayer.pause();
                }
                _onStop = true;
                isPlayerReady = false;
                activity._touchEventLayout.setVisibility(View.GONE);
                activity._youtubeView.setVisibility(View.GONE);
            }
        });
        // The game-side callback is posted to the GL thread, separately from the UI work, so the
        // two may run in either order.
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                _youtubeAndroidPlayerAPI.callCppVideoPopupDidDisappearCallback(false);
            }
        });
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        _platformActivity.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        _platformActivity.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        _platformActivity.onStop(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        _platformActivity.onRestart(this);
    }

    @Override
    protected void onDestroy() {
        // The player view is released before PlatformActivity and the static bindings are torn
        // down.
        _youtubeView.release();
        _platformActivity.onDestroy(this);
        // A later instance of this activity binds the game's classes to itself.
        NetEaseAccount.deinit();
        AmbStoreController.deinit();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        _platformActivity.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        _platformActivity.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
