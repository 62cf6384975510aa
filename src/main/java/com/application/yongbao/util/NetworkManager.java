/*
 * Sends HTTP requests and returns each outcome as an ApiResult. The three public methods differ
 * only in HTTP method, body and cookie handling. A Context turns on the Cookie header read from
 * Utility's preferences, and isKeepSession also stores the server's Set-Cookie for later requests.
 */
package com.application.yongbao.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.application.yongbao.object.ApiResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs each request off the main thread and hands its ApiResult to the NetworkCallback on the main
 * looper. Redirects are not followed: ApiManager counts them as reachable for test_domain.
 */
public class NetworkManager {
    /**
     * Used for both connecting and reading: 10000 ms each.
     */
    private static final int TIMEOUT = 10000;
    /**
     * Key of the stored session cookie in the preferences from Utility.getPreferences.
     */
    private static final String COOKIE = "cookie";

    private CustomCallBack mCustomCallBack;
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    public NetworkManager(CustomCallBack callback) {
        this.mCustomCallBack = callback;
    }

    public void getRestful(String apiName, URL url) {
        request(apiName, url, "GET", null, null, false);
    }

    /**
     * Sends the stored cookie but never saves a new one.
     */
    public void postRestfulWithHeader(String apiName, URL url, Context context) {
        request(apiName, url, "POST", null, context, false);
    }

    /** With isKeepSession true, the session cookie that the server sets is kept for later posts. */
    public void postRestfulWithDataHeader(String apiName, URL url, boolean isKeepSession, String data, Context context) {
        request(apiName, url, "POST", data, context, isKeepSession);
    }

    private void request(String apiName, URL url, String method, String data, Context context, boolean isKeepSession) {
        new Thread(() -> {
            long start = System.currentTimeMillis();
            // These stay -1 and null if openConnection or any later step throws IOException; a
            // result is still delivered.
            int responseCode = -1;
            JSONObject jsonObj = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod(method);
                SharedPreferences prefs = context == null ? null : Utility.getPreferences(context);
                // Sends an empty Cookie value when nothing has been stored yet.
                if (prefs != null) conn.setRequestProperty("Cookie", prefs.getString(COOKIE, ""));
                // With null data, no body and no Content-Type are written; otherwise the string is
                // sent as UTF-8.
                if (data != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(data.getBytes(StandardCharsets.UTF_8));
                    }
                }
                // Sends the request if it has not been sent yet. HttpURLConnection returns -1 here
                // for a reply that is not valid HTTP.
                responseCode = conn.getResponseCode();
                String cookie = conn.getHeaderField("Set-Cookie");
                // Keeps only the name=value part, e.g. "SESSION=abc; Path=/" becomes
                // "SESSION=abc". isKeepSession needs a non-null context, since prefs is null
                // without one.
                if (isKeepSession && cookie != null) prefs.edit().putString(COOKIE, cookie.split(";")[0]).apply();

                // For codes of 400 and above the body comes from getErrorStream, which can be
                // null. Redirects such as 302 are read from getInputStream.
                InputStream in = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
                if (in != null) {
                    try (InputStream body = in) {
                        // A JSON array, plain text or an empty body throws JSONException here.
                        jsonObj = new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8));
                    } catch (JSONException e) {
                        // Not a JSON object: jsonObj stays null.
                    }
                }
            } catch (IOException e) {
                // Whatever was set before the failure is kept. For example, a 401 whose body fails
                // to read still reports 401 with a null jsonObj.
                e.printStackTrace();
            }
            // The time covers the whole exchange, from connecting to reading the body.
            ApiResult result = new ApiResult(apiName, responseCode, url.toString(), String.valueOf(System.currentTimeMillis() - start), jsonObj);
            mMainHandler.post(() -> mCustomCallBack.getNetworkCallback().onNetworkResult(result));
        }).start();
    }
}
