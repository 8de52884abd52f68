package com.fenreria.sdk.interactive.bean;

import com.fenreria.sdk.BaseAd;

import java.util.List;

/**
 * The popup banners of a widget, from the response's "data".
 */
public class PopupBannerAdBean {
    private List<BaseAd> data;

    public List<BaseAd> getData() {
        return data;
    }
}
