package com.fenreria.sdk.interactive.bean;

import com.fenreria.sdk.BaseAd;

/**
 * One ad of a widget picked by the server, from the response's "data".
 */
public class RandomInteractiveAdBean {
    private BaseAd data;

    public BaseAd getData() {
        return data;
    }
}
