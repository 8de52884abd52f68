package com.fenreria.sdk.interactive.bean;

import com.fenreria.sdk.BaseAd;

import java.util.List;

/**
 * The landing page ads of a widget, from the response's "data".
 */
public class LandingPageAdBean {
    private List<BaseAd> data;

    public List<BaseAd> getData() {
        return data;
    }
}
