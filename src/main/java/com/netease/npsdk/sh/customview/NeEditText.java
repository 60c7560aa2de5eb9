/*
 * Adds no behaviour to EditText; its one constructor is the one that layout inflation calls.
 */
package com.netease.npsdk.sh.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The SDK's input field, inflated from layouts (the verify code field).
 */
public class NeEditText extends EditText {

    public NeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
