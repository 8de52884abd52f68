package com.fenreria.sdk;

/**
 * An ad served by the ad server itself ("type":"ssp").
 */
public class SspAd extends BaseAd {
}
