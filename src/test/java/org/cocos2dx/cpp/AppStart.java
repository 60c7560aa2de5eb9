package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.npsdk.stub.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import jp.ne.obbelor.libs.account.netease.NetEaseAccount;

/**
 * The game started here, in its host Robolectric, as a player starts it: the stand-in server, the
 * game's activity, the phone-state prompt answered, then what the SDK shows, printed; then the
 * calls the game's native code makes, whose answers the native stand-in cocos2dcpp prints.
 * Run with: mvn -B -o -Pall test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private Activity activity;
    private int toasts;

    @Test
    public void start() throws Exception {
        StandInServer server = GameRun.server();
        ActivityController<AppActivity> controller = GameRun.launch(true);
        activity = controller.get();
        say("the game is up; its native code asks for a login");
        NetEaseAccount.login();
        show();

        say("the player enters a phone number and taps Next");
        type("moble_number", "13800138000");
        tap("next");
        show();

        say("the player taps Send code, reads the SMS the server printed and types the code");
        tap("re_send");
        GameRun.waitFor(() -> server.codes.containsKey("13800138000"));
        type("ed_code", server.codes.get("13800138000"));
        show();

        say("the player agrees to the terms");
        tap("btn_agree");
        show();

        say("the player fills in the real-name form (an adult) and taps Next");
        type("ed_real_name", "Zhang San");
        type("ed_real_number", "110101199003074514");
        type("ed_real_phone", "13800138000");
        tap("upload");
        show();
    }

    /** The SDK screen on top: the last dialog still showing. */
    private View screen() {
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog d = ShadowDialog.getShownDialogs().get(i);
            if (d.isShowing()) {
                return d.getWindow().getDecorView();
            }
        }
        return null;
    }

    private int id(String name) {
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
    private void show() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        if (screen() != null) {
            print(screen(), "  ");
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  (toast) " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String id = v.getId() > 0 ? activity.getResources().getResourceEntryName(v.getId()) : "";
            String text = t.getText().length() > 0 ? t.getText().toString() : (t.getHint() != null ? "(" + t.getHint() + ")" : "");
            if (!text.isEmpty() || v instanceof EditText) {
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
