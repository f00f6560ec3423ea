/*
 * Sends downloads that the Capacitor web view starts for allowed HTTPS hosts out of the app,
 * trying three routes in turn: the device's default browser, then any app-browser found by a
 * selector, then the system DownloadManager. onCreate installs the download listener.
 * handleDownload runs the fallback chain, using defaultBrowserPackage to pick the target package
 * and tryStart to launch each intent and report whether it started.
 */
package com.renreren.app;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "MoMoUpdate";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a bridge or web view no listener is installed, so downloads from the page do
        // nothing here.
        if (getBridge() == null || getBridge().getWebView() == null) {
            return;
        }
        getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> handleDownload(url, contentDisposition, mimetype));
    }

    /**
     * Scheme and host must both match exactly, so an http link or any subdomain other than www
     * returns false.
     */
    private static boolean isAllowedHost(Uri uri) {
        String host = uri.getHost();
        return "https".equals(uri.getScheme())
                && ("payapp.example".equals(host) || "www.payapp.example".equals(host));
    }

    private void handleDownload(String url, String contentDisposition, String mimetype) {
        Uri uri = Uri.parse(url);
        // Links to other hosts are dropped silently, with no log or toast.
        if (!isAllowedHost(uri)) {
            return;
        }

        String defaultBrowser = defaultBrowserPackage();
        if (defaultBrowser != null) {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
            viewIntent.setPackage(defaultBrowser);
            // A false result means the pinned browser could not take the intent, so control falls
            // through to the selector route.
            if (tryStart(viewIntent, "default-browser " + defaultBrowser)) {
                return;
            }
        }

        Intent appBrowser = new Intent(Intent.ACTION_VIEW, uri);
        // The selector resolves an activity in the app-browser category, while the original intent
        // still carries the link as its data.
        appBrowser.setSelector(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER));
        if (tryStart(appBrowser, "app-browser-selector")) {
            return;
        }

        Log.i(TAG, "update link via download-manager");
        try {
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setMimeType(mimetype);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file name is guessed from the URL, the Content-Disposition header and the MIME
            // type.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // If the service is null, nothing is enqueued and no toast is shown.
            if (downloadManager != null) {
                downloadManager.enqueue(request);
                Toast.makeText(this, "Downloading...", Toast.LENGTH_SHORT).show();
            }
        } catch (RuntimeException e) {
            // Runtime exceptions from building or enqueuing the request end up here, such as an
            // invalid destination.
            Log.w(TAG, "update link download failed", e);
            Toast.makeText(this, "Download failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null when no default is set, because the resolver is the "android" package, when the
     * default is this app, or when the resolved activity is not among the matching handlers.
     */
    private String defaultBrowserPackage() {
        try {
            PackageManager packageManager = getPackageManager();
            // A neutral https URL is used, so the result reflects whichever app handles plain web
            // links.
            Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")).addCategory(Intent.CATEGORY_BROWSABLE);
            ResolveInfo resolved = packageManager.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolved == null
                    || resolved.activityInfo == null
                    || "android".equals(resolved.activityInfo.packageName)
                    || getPackageName().equals(resolved.activityInfo.packageName)) {
                return null;
            }
            for (ResolveInfo option : packageManager.queryIntentActivities(probe, PackageManager.MATCH_DEFAULT_ONLY)) {
                if (option.activityInfo != null && resolved.activityInfo.packageName.equals(option.activityInfo.packageName)
                        && resolved.activityInfo.name.equals(option.activityInfo.name)) {
                    return resolved.activityInfo.packageName;
                }
            }
        } catch (RuntimeException ignored) {}
        return null;
    }

    private boolean tryStart(Intent intent, String label) {
        try {
            // This changes the caller's intent, because the flag is added to it in place.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            Log.i(TAG, "update link via " + label);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }
}
