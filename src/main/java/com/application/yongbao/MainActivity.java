/*
 * Hosts one WebView and starts the app's API flow: it asks ApiManager for the version data and IP
 * info, then waits in onApiResult for the first successful test_domain result. That result chooses
 * the API server and loads either the notificationUrl from the intent or the server itself. It
 * also starts the keep-session loop on the main-looper Handler, which onDestroy clears.
 */
package com.application.yongbao;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import com.application.yongbao.util.ApiManager;
import com.application.yongbao.util.CustomCallBack;
import com.application.yongbao.util.Utility;

import me.pushy.sdk.Pushy;

public class MainActivity extends Activity implements CustomCallBack.ApiCallback {
    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    private static final long KEEP_SESSION_DELAY = 5 * 60 * 1000;

    private WebView mWebView;
    private ApiManager mApiManager;
    private Handler mHandler;

    // Keeps the session alive every KEEP_SESSION_DELAY once an API server is chosen.
    private final Runnable mKeepSession = new Runnable() {
        @Override
        public void run() {
            mApiManager.keepSession();
            // Reposts itself, so the loop repeats until onDestroy removes every callback from
            // mHandler.
            mHandler.postDelayed(this, KEEP_SESSION_DELAY);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        setContentView(mWebView);

        CustomCallBack customCallBack = new CustomCallBack();
        customCallBack.setApiCallback(this);
        mApiManager = new ApiManager(this, customCallBack);
        mHandler = new Handler(Looper.getMainLooper());
        mApiManager.setHandler(mHandler);

        Pushy.listen(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        }

        // Both calls only start requests; their outcomes come back later through onApiResult, by
        // way of the CustomCallBack set above.
        mApiManager.getVersion(true);
        mApiManager.getIpInfo();
    }

    @Override
    public void onApiResult(boolean isSuccess, String apiName, String message) {
        // A failed test_domain result shows nothing. Any other failure shows a toast such as
        // "keep_session: 401".
        if (isSuccess && apiName.equals("test_domain")) {
            // The first address that answered becomes the API server.
            String domain = Utility.getUrlInfoList().get(0).getDomain();
            Utility.setApiServer(this, domain);

            String notificationUrl = getIntent().getStringExtra("notificationUrl");
            mWebView.loadUrl(notificationUrl == null || notificationUrl.isEmpty() ? domain : notificationUrl);
            mHandler.postDelayed(mKeepSession, KEEP_SESSION_DELAY);
        } else if (!isSuccess && !apiName.equals("test_domain")) {
            Toast.makeText(this, apiName + ": " + message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the keep-session loop and anything else posted to mHandler, so none of it runs
        // after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
