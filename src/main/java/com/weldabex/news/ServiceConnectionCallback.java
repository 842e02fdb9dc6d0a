/*
 * Callback told when a custom tabs client connects or disconnects.
 */
package com.weldabex.news;

import android.support.customtabs.CustomTabsClient;

public interface ServiceConnectionCallback {
    void onServiceConnected(CustomTabsClient client);
    void onServiceDisconnected();
}
