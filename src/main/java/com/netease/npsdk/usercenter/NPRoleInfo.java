/*
 * Immutable holder of five strings, set once in the constructor and read back through getters. The
 * level is kept as a string, not a number. Nothing checks the values, so any of them may be null.
 */
package com.netease.npsdk.usercenter;

/**
 * The game role the game reports after login.
 */
public class NPRoleInfo {

    private String roleId;
    private String roleName;
    private String roleLevel;
    private String serverId;
    private String serverName;

    public NPRoleInfo(String roleId, String roleName, String roleLevel, String serverId, String serverName) {
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.serverId = serverId;
        this.serverName = serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }
}
