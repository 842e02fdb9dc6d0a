package browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;

import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

/**
 * Stand-in for the browser that provides custom tabs, another program that is not rebuilt here.
 * install() registers it in Robolectric's package manager: a browser activity for http and https
 * links and the custom tabs service, which binds to this object and opens sessions.
 */
public class StandInBrowser extends ICustomTabsService.Stub {

    public static final String PACKAGE = "org.example.browser";

    public static void install(Application application) throws PackageManager.NameNotFoundException {
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());

        ComponentName activity = new ComponentName(PACKAGE, PACKAGE + ".BrowserActivity");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addDataScheme("http");
        links.addDataScheme("https");
        packageManager.addActivityIfNotPresent(activity);
        packageManager.addIntentFilterForActivity(activity, links);

        ComponentName service = new ComponentName(PACKAGE, PACKAGE + ".CustomTabsService");
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service,
                new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        shadowOf(application).setComponentNameAndServiceForBindService(service, new StandInBrowser());
    }

    @Override
    public boolean warmup(long flags) {
        return true;
    }

    /**
     * Accepts every session without keeping its callback, so unlike a real browser it sends the
     * app no navigation events.
     */
    @Override
    public boolean newSession(ICustomTabsCallback callback) {
        return true;
    }

    /**
     * Reports success without loading anything ahead.
     */
    @Override
    public boolean mayLaunchUrl(ICustomTabsCallback callback, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
        return true;
    }

    @Override
    public Bundle extraCommand(String commandName, Bundle args) {
        return null;
    }

    @Override
    public boolean updateVisuals(ICustomTabsCallback callback, Bundle bundle) {
        return false;
    }

    @Override
    public boolean requestPostMessageChannel(ICustomTabsCallback callback, Uri postMessageOrigin) {
        return false;
    }

    @Override
    public int postMessage(ICustomTabsCallback callback, String message, Bundle extras) {
        return -1;
    }

    @Override
    public boolean validateRelationship(ICustomTabsCallback callback, int relation, Uri origin, Bundle extras) {
        return false;
    }
}
