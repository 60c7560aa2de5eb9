/*
 * The flag starts false, so by default the window acts like a plain PopupWindow; callers that set
 * the flag must use close() to take the window down.
 */
package com.netease.npsdk.sh.customview;

import android.view.View;
import android.widget.PopupWindow;

/**
 * PopupWindow whose plain dismiss() can be switched off with setCustomDissmiss(true); close()
 * always takes it down.
 */
public class BasePopupWindow extends PopupWindow {

    private boolean mCustomDismiss;

    public BasePopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    public void setCustomDissmiss(boolean customDismiss) {
        mCustomDismiss = customDismiss;
    }

    @Override
    public void dismiss() {
        // With the custom flag set, outside touches and back leave the window up.
        if (!mCustomDismiss) {
            super.dismiss();
        }
    }

    public void close() {
        // Calls the superclass directly and skips the overridden check.
        super.dismiss();
    }
}
