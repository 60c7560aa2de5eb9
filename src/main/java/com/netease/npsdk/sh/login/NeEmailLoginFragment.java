/*
 * Runs the account login screen with isshow and issecond forced on by writing them into the
 * arguments before the superclass reads them.
 */
package com.netease.npsdk.sh.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * E-mail and password login (login type 3) opened over another login screen: the account screen
 * with a back button and without the row of login types. Argument noShowNumber.
 */
public class NeEmailLoginFragment extends NeBoltrendLoginFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Overwrites any isshow or issecond the caller set. getArguments() must be non-null here.
        getArguments().putBoolean("isshow", true);
        getArguments().putBoolean("issecond", true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
