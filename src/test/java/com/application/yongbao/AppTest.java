/*
 * Runs the app under Robolectric against a local HTTPS server process started once for the class.
 * Tests drive either a full MainActivity or an ApiManager whose ApiCallback records each result as
 * "isSuccess apiName message" in mResults. They then poll with waitFor, which sleeps and idles the
 * main looper so that results posted from NetworkManager's threads get delivered.
 * onNetworkResultBranches instead calls onNetworkResult directly with built ApiResults, to reach
 * branches the server never produces.
 */
package com.application.yongbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.application.yongbao.object.ApiResult;
import com.application.yongbao.util.ApiManager;
import com.application.yongbao.util.CustomCallBack;
import com.application.yongbao.util.Utility;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static Process sServer;
    private final List<String> mResults = new ArrayList<>();
    private final Application mApp = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs stubs/ApiServer.java in single-file mode with the same JDK, relative to the working
        // directory, and merges stderr into stdout.
        sServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ApiServer.java").redirectErrorStream(true).start();
        // Blocks until the server prints its first line: the listening message, or the first error
        // line if startup fails.
        System.out.println(new BufferedReader(new InputStreamReader(sServer.getInputStream())).readLine());
    }

    @AfterClass
    public static void stopServer() {
        sServer.destroy();
    }

    // Requests still out end here, not in the next test's looper.
    @After
    public void drain() throws Exception {
        // A condition that never holds uses all 20 rounds, about 1 s, so late results are
        // delivered before the next test begins.
        waitFor(() -> false, 20);
    }

    private static boolean waitFor(BooleanSupplier done, int rounds) throws Exception {
        // Each round sleeps 50 ms and then idles the looper, so 200 rounds give about 10 s.
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more after the last round, so a result delivered in that final idle still
        // counts.
        return done.getAsBoolean();
    }

    private static String shownUrl(Intent intent) throws Exception {
        // setup() runs onCreate, so the version and IP requests start here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null, 200));
        return shadowOf(webView).getLastLoadedUrl();
    }

    private ApiManager newApiManager() {
        CustomCallBack customCallBack = new CustomCallBack();
        customCallBack.setApiCallback((isSuccess, apiName, message) -> mResults.add(isSuccess + " " + apiName + " " + message));
        ApiManager apiManager = new ApiManager(mApp, customCallBack);
        apiManager.setHandler(new Handler(Looper.getMainLooper()));
        return apiManager;
    }

    private void assertResult(String result) throws Exception {
        assertTrue(result, waitFor(() -> mResults.contains(result), 200));
    }

    @Test
    public void start() throws Exception {
        // A null intent carries no notificationUrl, so the shown URL must be a tested domain.
        String url = shownUrl(null);
        System.out.println("MainActivity shows " + url);
        assertTrue(url.equals("https://api-server.example") || url.equals("https://www.api-server.example"));
        // onApiResult stores the API server and loads the URL from the same domain value.
        assertEquals(url, Utility.getApiServer(mApp));
    }

    @Test
    public void push() throws Exception {
        NotificationManager notificationManager = mApp.getSystemService(NotificationManager.class);
        mApp.sendBroadcast(new Intent("pushy.me").putExtra("title", "News").putExtra("message", "Read it").putExtra("url", "https://www.api-server.example/news"));
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("News", shadowOf(notification).getContentTitle());
        assertEquals("Read it", shadowOf(notification).getContentText());
        // The notification's saved intent opens MainActivity, which must load the pushed url
        // instead of the API server.
        assertEquals("https://www.api-server.example/news", shownUrl(shadowOf(notification.contentIntent).getSavedIntent()));

        notificationManager.cancelAll();
        mApp.sendBroadcast(new Intent("pushy.me"));
        shadowOf(Looper.getMainLooper()).idle();
        notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("jwb", shadowOf(notification).getContentTitle());
        assertEquals("No Message!", shadowOf(notification).getContentText());
    }

    @Test
    public void keepSession() throws Exception {
        ApiManager apiManager = newApiManager();
        // Robolectric gives each test fresh preferences, so no cookie is stored yet and the server
        // answers 401.
        apiManager.keepSession();
        assertResult("false keep_session 401");
        // This stores the session cookie set by the server, which the second keepSession then
        // sends.
        apiManager.getVersion(true);
        // Success results carry an empty message, hence the trailing space.
        assertResult("true get_app_version ");
        apiManager.keepSession();
        assertResult("true keep_session ");
    }

    @Test
    public void ipInfo() throws Exception {
        newApiManager().getIpInfo();
        assertResult("true get_ip_info ");
    }

    @Test
    public void onNetworkResultBranches() throws Exception {
        ApiManager apiManager = newApiManager();
        // A get_app_version failure asks again; only the second one is reported.
        apiManager.onNetworkResult(new ApiResult("get_app_version", 500, BuildConfig.API_SERVER_1, "3", null));
        assertEquals(List.of(), mResults);
        apiManager.onNetworkResult(new ApiResult("get_app_version", -1, BuildConfig.API_SERVER_1, "3", null));
        assertEquals(List.of("false get_app_version -1"), mResults);

        // A test_domain redirect counts as reachable.
        mResults.clear();
        // Clears the static list so that the redirect's entry lands at index 0.
        Utility.getUrlInfoList().clear();
        apiManager.onNetworkResult(new ApiResult("test_domain", 302, "https://moved.example", "3", null));
        assertEquals(List.of("true test_domain "), mResults);
        assertEquals("https://moved.example", Utility.getUrlInfoList().get(0).getDomain());

        // A body status other than "200" is reported with it.
        mResults.clear();
        apiManager.onNetworkResult(new ApiResult("get_ip_info", 200, "https://api.myip.com/", "3", new JSONObject("{\"status\":\"403\"}")));
        assertEquals(List.of("false get_ip_info 403"), mResults);
    }
}
