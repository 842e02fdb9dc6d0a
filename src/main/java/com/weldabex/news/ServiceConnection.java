package com.weldabex.news;

import android.content.ComponentName;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsServiceConnection;

/**
 * Hands the custom tabs client to a ServiceConnectionCallback when the service binds, and tells
 * it when the service goes away.
 */
public class ServiceConnection extends CustomTabsServiceConnection {

    private ServiceConnectionCallback mConnectionCallback;

    public ServiceConnection(ServiceConnectionCallback connectionCallback) {
        mConnectionCallback = connectionCallback;
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        mConnectionCallback.onServiceConnected(client);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mConnectionCallback.onServiceDisconnected();
    }
}
