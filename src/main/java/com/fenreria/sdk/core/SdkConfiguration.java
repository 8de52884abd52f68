package com.fenreria.sdk.core;

/**
 * The app's key and secret, given to {@link FenreRiaSdk#init}.
 */
public class SdkConfiguration {
    private final String appKey;
    private final String appSecret;

    public SdkConfiguration(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }
}
