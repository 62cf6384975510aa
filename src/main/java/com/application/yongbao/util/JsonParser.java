/*
 * Keeps the domain and IP lists from the version response in static lists that
 * Utility.testApiServer reads.
 */
package com.application.yongbao.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class JsonParser {
    // The server data that Utility.testApiServer tests.
    static final List<String> mDomainList = new ArrayList<>();
    static final List<String> mIpList = new ArrayList<>();

    /**
     * Clears both lists first, so each call replaces the earlier data instead of adding to it. An
     * exception from either array leaves the lists partly filled.
     */
    public static void setVersionData(JSONObject jsonObj, JSONArray domainArray, JSONArray ipArray) throws JSONException {
        mDomainList.clear();
        mIpList.clear();
        for (int i = 0; i < domainArray.length(); i++) mDomainList.add(domainArray.getString(i));
        for (int i = 0; i < ipArray.length(); i++) mIpList.add(ipArray.getString(i));
    }
}
