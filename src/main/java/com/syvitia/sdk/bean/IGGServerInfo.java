package com.syvitia.sdk.bean;

/**
 * The game server a purchase is made on.
 */
public class IGGServerInfo {
    private final String serverId;

    public IGGServerInfo(String serverId) {
        this.serverId = serverId;
    }

    public String getServerId() {
        return serverId;
    }
}
