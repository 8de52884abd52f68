/*
 * Four static fetch methods build the same signed query and differ only in the endpoint and in the
 * bean class the response is parsed into. Each reads the app key and secret from the SDK
 * configuration and fills an ApiRequest with the common parameters and an optional widget id. It
 * then hands the parameters, secret, a JsonResponseParser and the callback to
 * RequestExecutor.postSigned. The returned CancelToken lets the caller abort.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.PersistCached;
import com.fenreria.sdk.interactive.bean.InteractiveAdBean;
import com.fenreria.sdk.interactive.bean.LandingPageAdBean;
import com.fenreria.sdk.interactive.bean.PopupBannerAdBean;
import com.fenreria.sdk.interactive.bean.RandomInteractiveAdBean;

public class InteractiveAdApi {
    /**
     * Parses into LandingPageAdBean; the callback runs on the main thread as arranged by
     * RequestExecutor.
     */
    public static CancelToken fetchInteractiveAds(Context context, String widgetId, ApiCallback<LandingPageAdBean> callback) {
        String appKey = FenreRiaSdk.getInstance().getSdkConfiguration().getAppKey();
        String appSecret = FenreRiaSdk.getInstance().getSdkConfiguration().getAppSecret();
        // The check only logs; an empty key or secret is still put into the request and used for
        // signing.
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret))
            Log.e("FenreRia","error: appKey or appSecret is empty");

        ApiRequest request = new ApiRequest("https://api.adsdk.example/api/ig/sdk/lp/query");
        request.put("appKey", appKey);
        // A six-character random nonce and the current time in milliseconds change on every call,
        // so two otherwise identical calls produce different parameter sets and signatures.
        request.put("nonce", SdkUtils.randomString(6));
        request.put("timestamp", System.currentTimeMillis());
        request.put("deviceId", PersistCached.deviceId);
        // The network type is read from the passed context on each call.
        request.put("network", SdkUtils.getNetworkType(context));
        request.put("sdkVersion", "2.1");
        // advertiserId carries the same cached device id as deviceId.
        request.put("advertiserId", PersistCached.deviceId);
        // widgetId is sent as an integer only when it parses: "12" is sent as 12, while "abc"
        // throws NumberFormatException, which is swallowed so the parameter is left out; null or
        // empty also omits it.
        if (!TextUtils.isEmpty(widgetId))
            try { request.put("widgetId", Integer.parseInt(widgetId)); } catch (Exception ignored) {}

        // The parameters are signed with appSecret added only in a copy, and the signature is
        // added to the form before it is posted.
        return RequestExecutor.postSigned(
                request.getUrl(), request.getParams(), appSecret,
                new JsonResponseParser<>(LandingPageAdBean.class),
                callback);
    }

    /**
     * Popup-type 互动广告
     */
    public static CancelToken fetchPopupBanners(Context context, String widgetId, ApiCallback<PopupBannerAdBean> callback) {
        // Same flow as fetchInteractiveAds; only the endpoint and the PopupBannerAdBean result
        // type differ.
        String appKey = FenreRiaSdk.getInstance().getSdkConfiguration().getAppKey();
        String appSecret = FenreRiaSdk.getInstance().getSdkConfiguration().getAppSecret();
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret))
            Log.e("FenreRia","error: appKey or appSecret is empty");

        ApiRequest request = new ApiRequest("https://api.adsdk.example/api/ig/sdk/popupbanner/query");
        request.put("appKey", appKey);
        request.put("nonce", SdkUtils.randomString(6));
        request.put("timestamp", System.currentTimeMillis());
        request.put("deviceId", PersistCached.deviceId);
        request.put("network", SdkUtils.getNetworkType(context));
        request.put("sdkVersion", "2.1");
        request.put("advertiserId", PersistCached.deviceId);
        if (!TextUtils.isEmpty(widgetId))
            try { request.put("widgetId", Integer.parseInt(widgetId)); } catch (Exception ignored) {}

        return RequestExecutor.postSigned(
                request.getUrl(), request.getParams(), appSecret,
                new JsonResponseParser<>(PopupBannerAdBean.class),
                callback);
    }

    /**
     * Same flow, parsed into InteractiveAdBean.
     */
    public static CancelToken fetchAdList(Context context, String widgetId, ApiCallback<InteractiveAdBean> callback) {
        String appKey = FenreRiaSdk.getInstance().getSdkConfiguration().getAppKey();
        String appSecret = FenreRiaSdk.getInstance().getSdkConfiguration().getAppSecret();
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret))
            Log.e("FenreRia","error: appKey or appSecret is empty");

        ApiRequest request = new ApiRequest("https://api.adsdk.example/api/ig/sdk/query");
        request.put("appKey", appKey);
        request.put("nonce", SdkUtils.randomString(6));
        request.put("timestamp", System.currentTimeMillis());
        request.put("deviceId", PersistCached.deviceId);
        request.put("network", SdkUtils.getNetworkType(context));
        request.put("sdkVersion", "2.1");
        request.put("advertiserId", PersistCached.deviceId);
        if (!TextUtils.isEmpty(widgetId))
            try { request.put("widgetId", Integer.parseInt(widgetId)); } catch (Exception ignored) {}

        return RequestExecutor.postSigned(
                request.getUrl(), request.getParams(), appSecret,
                new JsonResponseParser<>(InteractiveAdBean.class),
                callback);
    }

    /**
     * Same flow against a separate query endpoint, parsed into RandomInteractiveAdBean.
     */
    public static CancelToken fetchRandomAd(Context context, String widgetId, ApiCallback<RandomInteractiveAdBean> callback) {
        String appKey = FenreRiaSdk.getInstance().getSdkConfiguration().getAppKey();
        String appSecret = FenreRiaSdk.getInstance().getSdkConfiguration().getAppSecret();
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            Log.e("FenreRia","error: appKey or appSecret is empty");
        }
        ApiRequest request = new ApiRequest("https://api.adsdk.example/api/ig/sdk/query/v2");
        request.put("appKey", appKey);
        request.put("nonce", SdkUtils.randomString(6));
        request.put("timestamp", System.currentTimeMillis());
        request.put("deviceId", PersistCached.deviceId);
        request.put("network", SdkUtils.getNetworkType(context));
        request.put("sdkVersion", "2.1");
        request.put("advertiserId", PersistCached.deviceId);
        if (!TextUtils.isEmpty(widgetId))
            try { request.put("widgetId", Integer.parseInt(widgetId)); } catch (Exception ignored) {}
        return RequestExecutor.postSigned(request.getUrl(), request.getParams(), appSecret,
                new JsonResponseParser<>(RandomInteractiveAdBean.class), callback);
    }
}
