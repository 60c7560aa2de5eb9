/*
 * The dialog's theme is looked up by name, cancelling is turned off, and a bare ProgressBar is its
 * only content.
 */
package com.netease.npsdk.usercenter.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.netease.npsdk.utils.ResourceUtils;

/**
 * Modal spinner shown while a request runs. Back and outside touches cannot close it; the caller
 * dismisses it when the answer comes.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        // When no style is named ne_dialog_style, getIdentifier gives 0 and Dialog uses its
        // default theme.
        super(context, ResourceUtils.getThemeId(context, "ne_dialog_style"));
        setCancelable(false);
        setContentView(new ProgressBar(context));
    }
}
