package com.fenreria.sdk.core;

/**
 * Device and app values filled once by {@link FenreRiaSdk#init}.
 */
public class PersistCached {
    public static String osVersion;
    public static String appVersion;
    public static String deviceId;
}
