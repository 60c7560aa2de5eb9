/*
 * Holds one pay channel entry as parsed from the login config, with its parameters kept as a raw
 * JSONObject.
 */
package com.netease.npsdk.sh.login.bean;

import org.json.JSONObject;

/**
 * A pay channel of the login config: its type, name, icon and parameters.
 */
public class PayType {

    private int type;
    private String name;
    private String icon;
    /**
     * Icon and param have setters but no getters.
     */
    private JSONObject param;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setParam(JSONObject param) {
        this.param = param;
    }
}
