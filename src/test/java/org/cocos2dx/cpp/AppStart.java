/*
 * Plays one scripted session end to end and prints each step: login with an SMS code, terms, the
 * real-name form, role and event reports, a purchase, logout and exit. Most steps go through next,
 * which runs an action, polls until the topmost showing dialog is a different view, and then
 * prints that dialog. Fields and buttons are looked up by resource name in the dialog on top, so
 * each type or tap must happen while the screen holding that id is showing. Actions that leave the
 * same screen up, such as typing or Send code, are called directly rather than through next, which
 * would otherwise time out.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bytedance.applog.AppLog;
import com.netease.mobidroid.DATracker;
import com.netease.npsdk.stub.server.StandInServer;
import com.netease.npsdk.utils.IUtils;
import com.reyun.tracking.sdk.Tracking;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import jp.ne.obbelor.libs.account.netease.NetEaseAccount;
import jp.ne.obbelor.libs.purchasing.implement.AmbStoreController;
import jp.ne.obbelor.libs.tracking.netease.NetEaseTracking;

/**
 * The game started here, in its host Robolectric, as a player starts it: the stand-in server, the
 * game's activity, the phone-state prompt answered, then what the SDK shows, printed; then the
 * calls the game's native code makes, whose answers the native stand-in cocos2dcpp prints.
 * Run with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * The game's activity; its resources turn view names into ids and ids back into names.
     */
    private Activity activity;
    /**
     * Number of toasts already printed, kept across show calls so that each toast is printed once.
     */
    private int toasts;

    @Test
    public void start() throws Exception {
        // One stream for everything, in order: what is printed here, by the server and by the
        // native stand-in (which writes to the process's stderr).
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.err), true));
        // This is the server launch uses, because server() creates it once and returns it on later
        // calls; holding it here lets the test read the codes it stores.
        StandInServer server = GameRun.server();
        ActivityController<AppActivity> controller = GameRun.launch(true);
        activity = controller.get();
        say("the game is up and the SDK's login config came in; the game's native code asks for a login");
        // Before this step no dialog shows and screen() is null, so next waits for the first SDK
        // dialog to appear.
        next(NetEaseAccount::login);

        say("the player enters a phone number and taps Next");
        // Typing leaves the screen unchanged, so it is not wrapped in next.
        type("moble_number", "13800138000");
        next(() -> tap("next"));

        say("the player taps Send code, reads the SMS code the server printed and types it");
        // Called directly because Send code keeps the same screen, and next would wait for a
        // change until it timed out.
        tap("re_send");
        // The server's HTTP thread fills codes, keyed by the phone number typed above.
        GameRun.waitFor(() -> server.codes.containsKey("13800138000"));
        // Typing the code is itself what moves the SDK on, so here the type call is the action
        // next waits on.
        next(() -> type("ed_code", server.codes.get("13800138000")));

        say("the player agrees to the terms");
        next(() -> tap("btn_agree"));

        say("the player fills in the real-name form (an adult) and taps Next");
        type("ed_real_name", "Zhang San");
        type("ed_real_number", "110101199003074514");
        type("ed_real_phone", "13800138000");
        next(() -> tap("upload"));

        say("the player confirms");
        next(() -> tap("btn_agree"));

        say("the player taps OK: the login reaches the game");
        next(() -> tap("btn_agree"));
        // Lets the GL thread run what the login posted for the native code before the next step.
        GameRun.drainGL();

        say("the game's native code reports the player's role, a tutorial event and the level");
        NetEaseAccount.uploadPlayerInfo("Hero", "12", "Server 1");
        NetEaseTracking.setEvent("tutorial_done");
        NetEaseTracking.setData("setUpdateRoleLevel", "12");
        // Polls until the SDK has submitted the role; find looks the account up by the phone
        // number it logged in with, and a null result would throw inside the condition.
        GameRun.waitFor(() -> !server.find("13800138000").roles.isEmpty());
        System.out.println("  analytics: Reyun " + Tracking.events + ", Hubble " + DATracker.events + ", AppLog " + AppLog.events);

        say("the game's native code starts a purchase: the SDK's pay screen");
        // next returns once the SDK's pay dialog is on top.
        next(() -> AmbStoreController.purchase("gem.60", "60 gems", 600, "order-1", "extra"));
        GameRun.drainGL();

        say("the player picks the first pay channel (Alipay) and taps OK; Alipay answers unpaid here");
        ((ViewGroup) screen().findViewById(id("sdk_pay_button"))).getChildAt(0).performClick();
        // The click on the first child of sdk_pay_button above picks a channel without a new
        // screen; tapping ok is what moves on.
        next(() -> tap("ok"));
        GameRun.drainGL();

        say("the game's native code logs the player out");
        NetEaseAccount.logout();
        // Logout shows no new dialog, so the test waits for the login flag to drop instead of
        // using next, then prints whatever is on top.
        GameRun.waitFor(() -> !IUtils.getLoginFlag());
        show();
        GameRun.drainGL();

        say("the player leaves the game");
        controller.pause().stop().destroy();
    }

    /** Does what the player or the game does, waits for the next screen and prints it. */
    private void next(Runnable action) throws InterruptedException {
        // Screens are compared by identity, so a dialog that only changes its content in place
        // does not count, and waitFor would time out after 20 seconds.
        View before = screen();
        action.run();
        GameRun.waitFor(() -> screen() != before);
        show();
    }

    /** The SDK screen on top: the last dialog still showing. */
    private View screen() {
        // Walks from the newest shown dialog back to the oldest and skips dismissed ones, so a
        // closed dialog does not hide an older one still open; returns null when none is showing.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog d = ShadowDialog.getShownDialogs().get(i);
            if (d.isShowing()) {
                return d.getWindow().getDecorView();
            }
        }
        return null;
    }

    private int id(String name) {
        // getIdentifier returns 0 when no id of that name exists in the activity's package.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private void type(String field, String text) {
        ((EditText) screen().findViewById(id(field))).setText(text);
    }

    private void tap(String view) {
        screen().findViewById(id(view)).performClick();
    }

    private static void say(String s) {
        System.out.println("\n== " + s);
    }

    /** Prints the SDK screen on top (its texts, fields and buttons) and the last toast. */
    private void show() {
        // The player reads the screen for a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        if (screen() != null) {
            print(screen(), "  ");
        } else {
            System.out.println("  (no SDK screen: the game's own view)");
        }
        // ShadowToast counts every toast shown during the test, so this prints only when a new one
        // came since the last show, and then only the latest.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  (toast) " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * A view that is not visible is skipped with its whole subtree. For text views it prints the
     * id name and the text, or the hint in parentheses; for example, an empty field with hint h
     * prints as "[field name] (h)". Views with no text are dropped, except fields.
     */
    private void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Views without an id return View.NO_ID (-1), so only a positive id is turned into its
            // entry name.
            String id = v.getId() > 0 ? activity.getResources().getResourceEntryName(v.getId()) : "";
            String text = t.getText().length() > 0 ? t.getText().toString() : (t.getHint() != null ? "(" + t.getHint() + ")" : "");
            if (!text.isEmpty() || v instanceof EditText) {
                // Buttons are told apart from plain labels by isClickable, and newlines are
                // replaced so that each view stays on one line.
                System.out.println(indent + (v instanceof EditText ? "[field " : v.isClickable() ? "[button " : "[")
                        + id + "] " + text.replace('\n', ' '));
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent);
            }
        }
    }
}
