/*
 * A plain serializable holder for one heartbeat result: an int status, a message, the played and
 * remaining time as doubles, and a real-name flag. Each field has its own getter and setter, and
 * no value is checked or derived.
 */
package com.netease.npsdk.sh.heartbeat.bean;

import java.io.Serializable;

public class HeartBean implements Serializable {
    private int mStatus;
    private String mMsg;//状态信息
    private double mPlayedTime;
    private double mleftTime;
    private boolean isRealName;

    public int getStatus() {
        return mStatus;
    }

    public HeartBean() {
    }

    /**
     * Only the status is set here, so the message stays null, both times stay 0.0 and the
     * real-name flag stays false until their setters are called.
     */
    public HeartBean(int status) {
        mStatus = status;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public String getMsg() {
        return mMsg;
    }

    public void setMsg(String msg) {
        mMsg = msg;
    }

    public double getPlayedTime() {
        return mPlayedTime;
    }

    public void setPlayedTime(double playedTime) {
        mPlayedTime = playedTime;
    }

    /**
     * The accessor pair keeps the lowercase "left" spelling, so callers must use getleftTime and
     * setleftTime exactly as written.
     */
    public double getleftTime() {
        return mleftTime;
    }

    public void setleftTime(double mleftTime) {
        this.mleftTime = mleftTime;
    }

    public boolean isRealName() {
        return isRealName;
    }

    public void setRealName(boolean realName) {
        isRealName = realName;
    }
}
