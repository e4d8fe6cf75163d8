package com.syvitia.sdk.account;

/**
 * A third-party platform's authorization: the platform's name (as the service knows it, e.g.
 * PLATFORM_GOOGLE_PLAY) and the token it gave. toString() is the token.
 */
public class IGGThirdPartyAuthorizationProfile {
    public static final String PLATFORM_GOOGLE_PLAY = "google_play";
    public static final String PLATFORM_FACEBOOK = "facebook";

    private final String platform;
    private final String token;

    public IGGThirdPartyAuthorizationProfile(String platform, String token) {
        this.platform = platform == null ? "" : platform;
        this.token = token == null ? "" : token;
    }

    public String getPlatform() {
        return platform;
    }

    @Override
    public String toString() {
        return token;
    }
}
