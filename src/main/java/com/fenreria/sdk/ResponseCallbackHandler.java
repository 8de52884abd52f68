/*
 * Turns an HTTP outcome into one ApiCallback call. dispatchError maps transport failures to
 * negative codes. dispatchResponse reads a JSON envelope whose "code" or "ret" field decides
 * between converting the tree for onSuccess and passing a server message to onFailure.
 */
package com.fenreria.sdk;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class ResponseCallbackHandler<T> {
    private final ApiCallback<T> callback;
    private final JsonConverter<T> converter;

    public ResponseCallbackHandler(JsonConverter<T> converter, ApiCallback<T> callback) {
        this.converter = converter;
        this.callback = callback;
    }

    /**
     * Checks in order: 4xx gives -1005 and 5xx gives -1002, each with the body. Otherwise a
     * message containing "timeout" in any case gives -1003, and anything else gives -1001 with the
     * error's message. For example, a 503 gives -1002, and a null response with an error message
     * "Read TimeOut" gives -1003.
     */
    public void dispatchError(HttpClient.HttpResponse<String> response, Throwable error) {
        if (this.callback != null) {
            int code = response != null ? response.code : -1;
            String body = response != null ? response.body : null;
            if (code >= 400 && code < 500) {
                this.callback.onFailure(-1005, "", body);
            } else if (code >= 500 && code < 600) {
                this.callback.onFailure(-1002, "", body);
            } else if (error != null && error.getMessage() != null && error.getMessage().toLowerCase().contains("timeout")) {
                this.callback.onFailure(-1003, "", body);
            } else {
                this.callback.onFailure(-1001, error != null ? error.getMessage() : "", body);
            }
        }
    }

    public void dispatchResponse(String body) {
        // Set once a callback is reached, so an exception thrown by the callback itself is not
        // reported to it as a -1000 failure.
        boolean delivered = false;
        try {
            JsonElement rawJson = new JsonParser().parse(body);
            JsonObject root = rawJson.getAsJsonObject();
            int ret;
            // "code" takes precedence over "ret". A non-numeric value makes getAsInt throw, which
            // ends in the -1000 report below.
            if (root.has("code")) {
                JsonElement codeElem = root.get("code");
                ret = codeElem.getAsInt();
            } else if (root.has("ret")) {
                JsonElement retElem = root.get("ret");
                ret = retElem.getAsInt();
            } else {
                // 异常情况
                ret = -1000;
            }
            if (ret == 0) {
                // 正常回调，调用httpcallback
                if (this.callback != null) {
                    // A converter exception here happens before delivered is set, so a ret-0 body
                    // that fails to convert is reported as -1000.
                    T res = converter.convert(rawJson);
                    delivered = true;
                    this.callback.onSuccess(res);
                }
            } else {
                // 消息错误，处理返回的信息
                String message = null;
                try {
                    // The first non-empty value of user_msg, message, msg and error wins. A field
                    // that is not a string primitive aborts the lookup and keeps whatever was
                    // found so far.
                    if (root.has("user_msg")) { // 后台友好的提示错误
                        message = root.get("user_msg").getAsString();
                    }
                    if (TextUtils.isEmpty(message) && root.has("message")) {
                        message = root.get("message").getAsString();
                    }
                    if (TextUtils.isEmpty(message) && root.has("msg")) {
                        message = root.get("msg").getAsString();
                    }
                    if (TextUtils.isEmpty(message) && root.has("error")) {
                        message = root.get("error").getAsString();
                    }
                } catch (Exception ignored) {}
                if (this.callback != null) {
                    delivered = true;
                    this.callback.onFailure(ret, message, body);
                }
            }
        } catch (Exception e) {
            if (delivered) {
                throw e;
            }
            // Bodies that are not JSON, roots that are not objects and null bodies also end here,
            // with a fixed message.
            if (this.callback != null) {
                this.callback.onFailure(-1000, "G\u1eedi y\u00eau c\u1ea7u th\u1ea5t b\u1ea1i", body);
            }
        }
    }
}
