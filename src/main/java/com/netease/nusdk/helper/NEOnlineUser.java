/*
 * Read-only value holder for the logged-in user: the constructor sets all six fields once and the
 * getters only read them, so an instance never changes after it is built.
 */
package com.netease.nusdk.helper;

/**
 * The logged-in user as the game sees it.
 */
public class NEOnlineUser {
    private final String id;
    private final String productCode;
    private final String channelId;
    private final String channelUserId;
    private final String token;
    private final String userName;

    /**
     * Package-private, so only code in this package creates users; games receive them, for example
     * through NEOnlineLoginListener.onLoginSuccess. The arguments are stored as given, with no
     * null checks.
     */
    NEOnlineUser(String id, String productCode, String channelId, String channelUserId, String token, String userName) {
        this.id = id;
        this.productCode = productCode;
        this.channelId = channelId;
        this.channelUserId = channelUserId;
        this.token = token;
        this.userName = userName;
    }

    public String getId() {
        return id;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelUserId() {
        return channelUserId;
    }

    public String getToken() {
        return token;
    }

    public String getUserName() {
        return userName;
    }
}
