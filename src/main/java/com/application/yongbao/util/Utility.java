/*
 * Holds the app's stored settings and the results of testing candidate API servers. testApiServer
 * sends a test_domain request for every domain and IP in JsonParser's lists. addUrlList and
 * addFailUrlList collect the answers in call order, and MainActivity takes the first collected
 * entry as the server.
 */
package com.application.yongbao.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.application.yongbao.BuildConfig;
import com.application.yongbao.object.UrlInfo;

import java.util.ArrayList;
import java.util.List;

public class Utility {
    private static final String API_SERVER = "apiServer";

    /**
     * Static, so the lists outlive any activity and are shared by all callers until a new round
     * clears them.
     */
    private static final List<UrlInfo> mUrlInfoList = new ArrayList<>();
    private static final List<UrlInfo> mFailUrlList = new ArrayList<>();

    // The app's settings: the chosen API server and NetworkManager's session cookie.
    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(BuildConfig.APPLICATION_ID, Context.MODE_PRIVATE);
    }

    public static String getApiServer(Context context) {
        // Returns BuildConfig.API_SERVER_1 until setApiServer has stored a value.
        return getPreferences(context).getString(API_SERVER, BuildConfig.API_SERVER_1);
    }

    public static void setApiServer(Context context, String url) {
        // apply() writes to disk in the background, but getApiServer sees the new value at once.
        getPreferences(context).edit().putString(API_SERVER, url).apply();
    }

    /**
     * Tests every recorded domain and ip. A new round first empties both lists, so that the first
     * answer of this round is the first in the url list.
     */
    public static void testApiServer(ApiManager apiManager, boolean isNewRound) {
        if (isNewRound) {
            mUrlInfoList.clear();
            mFailUrlList.clear();
        }
        // Domains are requested before IPs, but answers arrive in network order. The url list
        // therefore follows response speed, not this loop.
        for (String domain : JsonParser.mDomainList) apiManager.testDomain(domain);
        for (String ip : JsonParser.mIpList) apiManager.testDomain(ip);
    }

    public static void addUrlList(UrlInfo urlInfo) {
        mUrlInfoList.add(urlInfo);
    }

    public static List<UrlInfo> getUrlInfoList() {
        // Returns the live list, not a copy; AppTest clears it directly.
        return mUrlInfoList;
    }

    public static void addFailUrlList(UrlInfo urlInfo) {
        mFailUrlList.add(urlInfo);
    }
}
