/*
 * Feeds a list with one plain TextView row per area entry string. It reuses recycled rows and only
 * resets their text.
 */
package com.netease.npsdk.sh.login.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of the area code list, one entry of the array area_code ("Name+code") each.
 */
public class AreaCodeAdapter extends BaseAdapter {
    private final Activity mActivity;
    /**
     * The array is kept as given, so changing it outside changes the rows.
     */
    private final String[] mAreas;

    public AreaCodeAdapter(Activity activity, String[] areas) {
        mActivity = activity;
        mAreas = areas;
    }

    @Override
    public int getCount() {
        return mAreas.length;
    }

    @Override
    public Object getItem(int position) {
        return mAreas[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are always TextViews created below, so the cast holds, and styling is only
        // set on new ones.
        TextView tv = (TextView) convertView;
        if (tv == null) {
            tv = new TextView(mActivity);
            // 10dp in pixels, truncated. For example, density 2.0 gives 20 and density 1.5 gives
            // 15.
            int pad = (int) (10 * mActivity.getResources().getDisplayMetrics().density);
            tv.setPadding(pad, pad, pad, pad);
            tv.setTextColor(Color.parseColor("#333333"));
        }
        tv.setText(mAreas[position]);
        return tv;
    }
}
