package com.weldabex.news;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the link in the app's own WebView when no browser provides custom tabs.
 */
public class WebviewFallback implements CustomTabActivityHelper.CustomTabFallback {

    @Override
    public void openUri(Activity activity, Uri uri) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(WebViewActivity.EXTRA_URL, uri.toString());
        activity.startActivity(intent);
    }
}
