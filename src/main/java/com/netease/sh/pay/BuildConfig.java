package com.netease.sh.pay;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
