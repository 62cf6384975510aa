/*
 * Holds two listeners. The NetworkCallback receives raw ApiResults, and the ApiCallback receives a
 * success flag, an API name and a message.
 */
package com.application.yongbao.util;

import com.application.yongbao.object.ApiResult;

public class CustomCallBack {
    /**
     * Must be set before any request completes, because NetworkManager calls getNetworkCallback()
     * on every result without a null check.
     */
    private NetworkCallback mNetworkCallback;
    private ApiCallback mApiCallback;

    public interface NetworkCallback {
        void onNetworkResult(ApiResult result);
    }

    public interface ApiCallback {
        void onApiResult(boolean isSuccess, String apiName, String message);
    }

    public void setNetworkCallback(NetworkCallback callback) {
        this.mNetworkCallback = callback;
    }

    public NetworkCallback getNetworkCallback() {
        return mNetworkCallback;
    }

    public void setApiCallback(ApiCallback callback) {
        this.mApiCallback = callback;
    }

    public ApiCallback getApiCallback() {
        return mApiCallback;
    }
}
