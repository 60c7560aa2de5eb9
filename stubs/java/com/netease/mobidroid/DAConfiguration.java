/*
 * Stand-in for the configuration of Hubble analytics (see DATracker).
 */
package com.netease.mobidroid;

public class DAConfiguration {
    private String appKey;
    private String appChannel;
    private String appVersion;
    private boolean log;

    public DAConfiguration setAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public DAConfiguration setAppChannel(String appChannel) {
        this.appChannel = appChannel;
        return this;
    }

    public DAConfiguration setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public DAConfiguration enableLog(boolean log) {
        this.log = log;
        return this;
    }

    @Override
    public String toString() {
        return "appKey=" + appKey + " channel=" + appChannel + " version=" + appVersion + " log=" + log;
    }
}
