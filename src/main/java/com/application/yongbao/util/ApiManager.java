/*
 * Sends the app's version, session keep-alive, domain probe and IP lookup requests through
 * NetworkManager, and turns the replies into success or failure reports on the ApiCallback held by
 * CustomCallBack. The constructor registers this object as the network callback, so every reply
 * comes back through onNetworkResult, which branches first on HTTP code and then on the request
 * name. Two flags carry state between a request and its reply: isCreate decides whether a
 * successful version fetch goes on to test the API servers, and isLoginAgain allows one retry of a
 * failed version fetch. setHandler must be called before testDomain.
 */
package com.application.yongbao.util;

import android.content.Context;
import android.os.Handler;

import com.application.yongbao.BuildConfig;
import com.application.yongbao.object.ApiResult;
import com.application.yongbao.object.UrlInfo;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiManager implements CustomCallBack.NetworkCallback {
    private final String TAG = this.getClass().getSimpleName();

    private final String API_URL_PATH = "/app/api";
    private final String GET_APP_VERSION = "/getAppVersion";
    private final String KEEP_SESSION = "/keepSession";
    private final String IP_URL = "https://api.myip.com/";

    private Context mContext;
    private CustomCallBack mCustomCallBack;
    private NetworkManager mNetworkManager;
    private Handler mHandler;
    /**
     * True while the single retry of get_app_version is running. A second failure then reports the
     * error instead of retrying again.
     */
    private boolean isLoginAgain = false;
    /**
     * Read when a get_app_version reply succeeds. When true, the server test runs after the
     * version data has been stored.
     */
    private boolean isCreate = false;

    public ApiManager(Context context, CustomCallBack callback) {
        this.mContext = context;
        this.mCustomCallBack = callback;
        // Registered before NetworkManager is built with the same CustomCallBack, so replies to
        // every request made here reach onNetworkResult.
        this.mCustomCallBack.setNetworkCallback(this);
        this.mNetworkManager = new NetworkManager(mCustomCallBack);
    }

    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    /**
     * The request always goes to the fixed BuildConfig.API_SERVER_1, not to the server chosen by
     * Utility. If the URL or JSON fails to build, the error is only printed and no callback is
     * ever reported.
     */
    public void getVersion(boolean isCreate) {
        this.isCreate = isCreate;

        try {
            JSONObject jsonObj = new JSONObject();

            jsonObj.put("webSiteType", BuildConfig.WEBSITE_TYPE);
            jsonObj.put("marketingGroup", BuildConfig.FLAVOR);
            jsonObj.put("deviceType", "2");

            URL url = new URL(BuildConfig.API_SERVER_1 + API_URL_PATH + GET_APP_VERSION);
            mNetworkManager.postRestfulWithDataHeader("get_app_version", url, true, jsonObj.toString(), mContext);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void testDomain(String url) {
        // Message 2 is posted to the handler before the probe starts, so a null handler fails here
        // before any request is made.
        mHandler.sendEmptyMessage(2);
        try {
            String urlStr = url;

            // An empty argument probes the currently selected API server.
            if (urlStr.equals("")) {
                urlStr = Utility.getApiServer(mContext);
            }

            URL host = new URL(urlStr);
            mNetworkManager.getRestful("test_domain", host);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void keepSession() {
        try {
            // Unlike getVersion, this uses the server picked at run time by Utility.getApiServer.
            String apiUrl = Utility.getApiServer(mContext) + API_URL_PATH + KEEP_SESSION;
            URL url = new URL(apiUrl);
            mNetworkManager.postRestfulWithHeader("keep_session", url, mContext);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void getIpInfo() {
        try {
            URL url = new URL(IP_URL);
            mNetworkManager.getRestful("get_ip_info", url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNetworkResult(ApiResult result) {
        // With no ApiCallback registered, the reply is dropped and no state changes, including the
        // retry flag.
        CustomCallBack.ApiCallback apiCallback = mCustomCallBack.getApiCallback();

        if (apiCallback != null) {
            int responseCode = result.getResponseCode();
            String apiName = result.getApiName();
            String domain = result.getDomain();
            String responseTime = result.getResponseTime();
            JSONObject jsonObj = result.getJsonObj();

            try {
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        if (jsonObj != null) {
                            if (jsonObj.has("status")) {
                                String status = jsonObj.getString("status");

                                if (status.equals("200")) {
                                    switch (apiName) {
                                        case "get_app_version":
                                            // getJSONArray throws if either array is missing. The
                                            // catch below then only prints the error, so no
                                            // success is reported.
                                            JSONArray domainArray = jsonObj.getJSONArray("domains");
                                            JSONArray ipArray = jsonObj.getJSONArray("ips");

                                            // 记录服务器数据
                                            JsonParser.setVersionData(jsonObj, domainArray, ipArray);

                                            // Only the original isCreate value, or a retry made
                                            // through getVersion(true), triggers the server test.
                                            if (isCreate) Utility.testApiServer(this, true);
                                            if (isLoginAgain) isLoginAgain = false;
                                            break;

                                        case "keep_session":
                                            break;
                                    }

                                    apiCallback.onApiResult(true, apiName, "");
                                } else {
                                    switch (apiName) {
                                        case "get_app_version":
                                            // Retry rule: the first failure sets the flag and
                                            // re-requests with isCreate true. The second failure
                                            // clears it and reports the status string. For
                                            // example, status "500" twice gives one retry and then
                                            // onApiResult(false, "get_app_version", "500").
                                            if (isLoginAgain) {
                                                isLoginAgain = false;
                                                apiCallback.onApiResult(false, apiName, status);
                                            } else {
                                                isLoginAgain = true;
                                                getVersion(true);
                                            }
                                            break;

                                        case "keep_session":
                                        default:
                                            apiCallback.onApiResult(false, apiName, status);
                                            break;
                                    }
                                }
                            } else {
                                // A body without a status field counts as success
                                apiCallback.onApiResult(true, apiName, "");
                            }
                        } else if (apiName.equals("test_domain")) {
                            // A 200 reply with no JSON body is handled only for test_domain. For
                            // other requests it produces no callback.
                            if (isLoginAgain) isLoginAgain = false;
                            UrlInfo urlInfo = new UrlInfo(domain, responseTime);
                            Utility.addUrlList(urlInfo);
                            // Success is reported only when the list holds exactly one entry after
                            // adding, so only the first reachable domain notifies the caller.
                            if (Utility.getUrlInfoList().size() == 1)
                                apiCallback.onApiResult(true, apiName, "");
                        }

                        break;

                    case HttpURLConnection.HTTP_MOVED_TEMP:
                    case HttpURLConnection.HTTP_MOVED_PERM:
                        // A redirect still counts as a reachable domain. Redirects for any other
                        // request produce no callback.
                        switch (apiName) {
                            case "test_domain":
                                if (isLoginAgain) isLoginAgain = false;

                                UrlInfo urlInfo = new UrlInfo(domain, responseTime);
                                Utility.addUrlList(urlInfo);
                                if (Utility.getUrlInfoList().size() == 1)
                                    apiCallback.onApiResult(true, apiName, "");

                                break;
                        }

                        break;

                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    // Any code other than 200, 301 and 302 reaches this branch, including codes
                    // the switch does not list.
                    default:
                        if (apiName.equals("get_app_version")) {
                            if (isLoginAgain) {
                                isLoginAgain = false;
                                apiCallback.onApiResult(false, apiName, String.valueOf(responseCode));
                            } else {
                                isLoginAgain = true;
                                getVersion(true);
                            }
                        } else if (apiName.equals("keep_session")) {
                            // 定時激活session(保持連接用)
                        } else if (apiName.equals("test_domain")) {
                            // A failed probe is stored with an empty response time, and each
                            // failure is reported.
                            UrlInfo urlInfo = new UrlInfo(domain, "");
                            Utility.addFailUrlList(urlInfo);
                            apiCallback.onApiResult(false, apiName, String.valueOf(responseCode));
                        } else {
                            apiCallback.onApiResult(false, apiName, String.valueOf(responseCode));
                        }

                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
