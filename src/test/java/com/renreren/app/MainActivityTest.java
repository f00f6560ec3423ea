/*
 * Robolectric tests that feed an APK link to the activity's WebView download listener and check
 * where the link ends up. With a default browser registered for https VIEW intents, the link goes
 * to that browser. With no default browser, it goes to a browser-category selector. When no
 * activity can open it, the DownloadManager fetches it and a toast appears. Other links go
 * nowhere. Each test builds a fresh activity, takes its WebView from the bridge, and reads the
 * result as the next started intent or the shadow's download requests.
 */
package com.renreren.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String APK = "https://payapp.example/dl/momo.apk";

    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        // The shadow's current WebView package is set before the activity is built, since its
        // WebView is created during setup.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = activity.getBridge().getWebView();
    }

    private Intent download(String url) {
        // Passes empty user agent and disposition, the APK MIME type and a content length of 1;
        // the helper returns null when the listener started no activity.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "", "application/vnd.android.package-archive", 1);
        return shadowOf(activity).getNextStartedActivity();
    }

    private ShadowDownloadManager downloads() {
        return shadowOf(activity.getSystemService(DownloadManager.class));
    }

    @Test
    public void startLoadsTheWebAppAndSetsTheListener() {
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getDownloadListener());
    }

    @Test
    public void defaultBrowserOpensTheLink() {
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);

        Intent started = download(APK);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("org.browser", started.getPackage());
        assertEquals(Uri.parse(APK), started.getData());
    }

    @Test
    public void withoutDefaultBrowserTheSelectorOpensTheLink() {
        Intent started = download("https://www.payapp.example/momo.apk");
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // No activity resolves the https link here, so the intent names no package and carries a
        // selector asking for any app in the browser category.
        assertTrue(started.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
        assertEquals("www.payapp.example", started.getData().getHost());
    }

    @Test
    public void withoutBrowserDownloadManagerFetchesTheFile() {
        // With activity checking on, intents no activity resolves fail to start, which leaves
        // DownloadManager to fetch the file.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertNull(download(APK));
        DownloadManager.Request request = downloads().getRequest(0);
        assertEquals(Uri.parse(APK), shadowOf(request).getUri());
        // The file name is the URL's last path segment, placed under the public Download
        // directory.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/momo.apk"));
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherLinksAreIgnored() {
        // Plain http and a host that only begins with the expected domain are both rejected, so
        // neither starts an activity nor queues a request.
        assertNull(download("http://payapp.example/momo.apk"));
        assertNull(download("https://payapp.example.evil/momo.apk"));
        assertEquals(0, downloads().getRequestCount());
    }
}
