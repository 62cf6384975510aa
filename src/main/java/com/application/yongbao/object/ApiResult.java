/*
 * Carries one request's outcome from NetworkManager's worker thread to the NetworkCallback on the
 * main looper.
 */
package com.application.yongbao.object;

import org.json.JSONObject;

/**
 * One network result: responseCode is -1 when the request failed outright, jsonObj is null when
 * the body is not a JSON object.
 */
public class ApiResult {
    private String mApiName;
    private int mResponseCode;
    /**
     * The requested URL as text, from url.toString() in NetworkManager, not only a host name.
     */
    private String mDomain;
    /**
     * Elapsed milliseconds as a decimal string, e.g. "3", not a number.
     */
    private String mResponseTime;
    private JSONObject mJsonObj;

    public ApiResult(String apiName, int responseCode, String domain, String responseTime, JSONObject jsonObj) {
        this.mApiName = apiName;
        this.mResponseCode = responseCode;
        this.mDomain = domain;
        this.mResponseTime = responseTime;
        this.mJsonObj = jsonObj;
    }

    public String getApiName() {
        return mApiName;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getDomain() {
        return mDomain;
    }

    public String getResponseTime() {
        return mResponseTime;
    }

    public JSONObject getJsonObj() {
        return mJsonObj;
    }
}
