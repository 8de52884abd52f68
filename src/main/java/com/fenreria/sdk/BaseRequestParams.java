/*
 * Base for request parameter objects, serialized under the uid, os_ver and app_ver keys, which the
 * constructor fills once.
 */
package com.fenreria.sdk;

import android.content.Context;

import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.PersistCached;
import com.fenreria.sdk.core.UserIdProvider;
import com.google.gson.annotations.SerializedName;

/**
 * 通用的请求参数：用户id，操作系统版本，应用版本
 */
public abstract class BaseRequestParams extends StatsEvent {
    @SerializedName("uid")
    private String userId;

    @SerializedName("os_ver")
    private String osVersion;

    @SerializedName("app_ver")
    private String appVersion;

    /**
     * userId stays null when the SDK has no context yet; both versions are copied from cached
     * static values, so later cache changes do not reach this object.
     */
    public BaseRequestParams() {
        Context context = FenreRiaSdk.getInstance().getContext();
        if (context != null)
            this.userId = UserIdProvider.getUserId(context);
        // cache os_version, app_version
        this.osVersion = PersistCached.osVersion;
        this.appVersion = PersistCached.appVersion;
    }
}
