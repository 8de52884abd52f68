/*
 * Runs HTTP requests from HttpSingleFactory on ExecutorScheduler, switches to the Android main
 * thread and hands the outcome to a ResponseCallbackHandler. Status 200 goes to dispatchResponse
 * with the body, any other status goes to dispatchError with the response, and a thrown error goes
 * to dispatchError with the throwable. postSigned first computes a signature over the form plus
 * the app secret, adds it to the form and then posts. Each entry point returns a
 * DisposableCancelToken wrapping the subscription, so cancelling disposes the chain.
 */
package com.fenreria.sdk;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.security.DigestException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 请求执行体，提供了body，form，signed等几个常用的请求方案，
 * {@link ApiCallback} 回调在主线程
 *
 * @see #postBody(String, String, JsonConverter, ApiCallback)
 * @see #postForm(String, Map, JsonConverter, ApiCallback)
 * @see #postSigned(String, Map, String, JsonConverter, ApiCallback)
 */
public class RequestExecutor {
    /**
     * 请求url以及请求体json格式，所有的线程执行都在子线程，callback回调在主线程
     *
     * @param url      请求地址
     * @param bodyJson 请求体json
     * @param converter 结果解析转换器
     * @param callback  请求回调
     * @param <T>       指定解析类型
     * @return 返回取消请求的令牌
     */
    public static <T> CancelToken postBody(String url, String bodyJson, JsonConverter<T> converter, ApiCallback<T> callback) {
        final ResponseCallbackHandler<T> handler = new ResponseCallbackHandler<>(converter, callback);
        // body post
        Disposable disposable = Single.create(HttpSingleFactory.postBodySource(url, bodyJson))
                .subscribeOn(ExecutorScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Only exactly 200 counts as success here. A 204, for example, goes to
                    // dispatchError, which maps it to -1001 with an empty message because it is
                    // neither 4xx, 5xx nor an exception.
                    if (response.code == 200) {
                        handler.dispatchResponse(response.body);
                    } else {
                        handler.dispatchError(response, null);
                    }
                }, e -> notifyBodyFailure(handler, e));
        return new DisposableCancelToken(disposable);
    }

    /**
     * 请求url以及请求参数，所有的线程执行都在子线程，callback回调在主线程
     *
     * @param url      请求地址
     * @param formData 请求参数
     * @param converter 结果解析转换器
     * @param callback  请求回调
     * @param <T>       指定解析类型
     * @return 返回取消请求的令牌
     */
    public static <T> CancelToken postForm(String url, Map<String, String> formData, JsonConverter<T> converter, ApiCallback<T> callback) {
        final ResponseCallbackHandler<T> handler = new ResponseCallbackHandler<>(converter, callback);
        // form post
        Disposable disposable = Single.create(HttpSingleFactory.postFormSource(url, formData))
                .subscribeOn(ExecutorScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.code == 200) {
                        handler.dispatchResponse(response.body);
                    } else {
                        handler.dispatchError(response, null);
                    }
                }, e -> notifyFormFailure(handler, e));
        return new DisposableCancelToken(disposable);
    }

    /**
     * 请求url以及请求签名参数，签名参数通过formData加上appSecret参数字段签名，所有的线程执行都在子线程，callback回调在主线程
     *
     * @param url       请求地址
     * @param formData  请求参数
     * @param appSecret 签名密钥
     * @param converter 结果解析转换器
     * @param callback  请求回调
     * @param <T>       指定解析类型
     * @return 返回取消请求的令牌
     */
    public static <T> CancelToken postSigned(String url, Map<String, String> formData, String appSecret, JsonConverter<T> converter, ApiCallback<T> callback) {
        final ResponseCallbackHandler<T> handler = new ResponseCallbackHandler<>(converter, callback);
        // Signing runs on the computation scheduler. observeOn then moves to ExecutorScheduler
        // before flatMap, so the post Single is subscribed there and its blocking request runs on
        // that executor, not on a computation thread.
        Disposable disposable = signAsync(formData, appSecret)
                .subscribeOn(Schedulers.computation())
                .observeOn(ExecutorScheduler.getScheduler())
                .flatMap(signature -> signAndPost(formData, url, signature))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.code == 200) {
                        handler.dispatchResponse(response.body);
                    } else {
                        handler.dispatchError(response, null);
                    }
                }, e -> notifyFailure(handler, e));
        return new DisposableCancelToken(disposable);
    }

    private static Single<String> signAsync(Map<String, String> form, String appSecret) {
        return Single.create(emitter -> signAndEmit(form, appSecret, emitter));
    }

    /**
     * Puts the signature into the caller's form map itself, after signing. The signature therefore
     * does not cover its own value, and the map passed to postSigned holds a "signature" entry
     * afterwards.
     */
    private static SingleSource<HttpClient.HttpResponse<String>> signAndPost(Map form, String url, String signature) {
        // 签名加入请求参数
        form.put("signature", signature);
        return Single.create(HttpSingleFactory.postFormSource(url, form));
    }

    /**
     * Thrown errors reach dispatchError without a response, so the code there is -1. Only the
     * message then decides between -1003 for a timeout and -1001.
     */
    private static void notifyFailure(ResponseCallbackHandler handler, Throwable e) {
        handler.dispatchError(null, e);
    }

    /**
     * Signs a copy of the form with appSecret added, so the secret enters the signature but never
     * the sent parameters. A DigestException becomes a plain Exception "signature error", which
     * Single.create delivers through onError; postSigned then reports it as -1001 with that
     * message.
     */
    private static void signAndEmit(Map form, String appSecret, SingleEmitter emitter) throws Exception {
        try {
            Map<String, Object> map = new HashMap<String, Object>();
            Set<String> keySet = form.keySet();
            Iterator<String> iterator = keySet.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                map.put(key, form.get(key));
            }
            map.put("appSecret", appSecret);
            // 签名算法
            String signature = SignatureUtils.sign(map);
            emitter.onSuccess(signature);
        } catch (DigestException e) {
            throw new Exception("signature error");
        }
    }

    /**
     * Behaves like notifyFailure, for the form post.
     */
    private static void notifyFormFailure(ResponseCallbackHandler handler, Throwable e) {
        handler.dispatchError(null, e);
    }

    /**
     * Behaves like notifyFailure, for the body post.
     */
    private static void notifyBodyFailure(ResponseCallbackHandler handler, Throwable e) {
        handler.dispatchError(null, e);
    }
}
