/*
 * Checks what a tap on a row starts. With a custom tabs browser installed, it starts a view intent
 * for the article's url aimed at that browser. With none, it starts WebViewActivity loading the
 * url. In six sections, each tap also counts one more view in the database. tap and views idle the
 * main looper so that these effects have happened before the asserts.
 */
package com.weldabex.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import browser.StandInBrowser;

@RunWith(RobolectricTestRunner.class)
public class OpenArticleTest {

    /**
     * Tab index of Culture in MainActivity's order.
     */
    private static final int CULTURE = 4;

    private static void tap(Fragment fragment, int row) {
        Sections.list(fragment).findViewHolderForAdapterPosition(row).itemView.performClick();
        Sections.idle();
    }

    private static Object views(String node, String id) {
        // A one-element array lets the anonymous listener hand its value out. It stays null if no
        // callback runs before idle returns.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child("news/" + node + "/" + id + "/view")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // The count is compared with 1L and 2L, so it must come back as a Long.
                        value[0] = snapshot.getValue();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        Sections.idle();
        return value[0];
    }

    @Test
    public void aTapOpensTheRowInACustomTabOnTheConnectedSession() throws Exception {
        StandInBrowser.install(RuntimeEnvironment.getApplication());
        Sections.clear();
        Sections.put("culture", "a", 1000L);
        Sections.put("culture", "b", 2000L);
        MainActivity activity = Sections.start();

        // Rows are in date order, so row 1 is b, dated 2000 after a at 1000, and the expected url
        // ends in culture/b.
        tap(Sections.select(activity, CULTURE), 1);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://news.example.com/culture/b"), intent.getData());
        // The intent must be aimed at the installed browser's package, as openCustomTab sets it.
        assertEquals(StandInBrowser.PACKAGE, intent.getPackage());
        assertTrue(intent.getExtras().containsKey(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void withNoBrowserATapOpensTheArticleInTheWebView() {
        // No browser is installed in this test, so no custom tabs package is found and the tap
        // goes to the fallback.
        Sections.clear();
        for (String node : Sections.NODES) {
            Sections.put(node, "a", 1000L);
        }
        MainActivity activity = Sections.start();

        for (int tab = 0; tab < Sections.NODES.length; tab++) {
            tap(Sections.select(activity, tab), 0);

            Intent intent = shadowOf(activity).getNextStartedActivity();
            // The started intent is replayed into a real WebViewActivity, whose WebView is the
            // only child of the content view.
            WebViewActivity webViewActivity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            ViewGroup content = webViewActivity.findViewById(android.R.id.content);
            assertEquals("https://news.example.com/" + Sections.NODES[tab] + "/a",
                    shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
        }
    }

    @Test
    public void eachTapCountsAViewOfTheArticle() throws Exception {
        StandInBrowser.install(RuntimeEnvironment.getApplication());
        Sections.clear();
        // Top Stories, Politics, Economics, Culture, Society and Sport count views.
        int[] tabs = {0, 2, 3, 4, 5, 6};
        for (int tab : tabs) {
            Sections.put(Sections.NODES[tab], "t" + tab, 1000L);
        }
        MainActivity activity = Sections.start();

        for (int tab : tabs) {
            Fragment fragment = Sections.select(activity, tab);
            tap(fragment, 0);
            assertEquals(1L, views(Sections.NODES[tab], "t" + tab));
            // A second tap on the same row must raise the count to 2, not set it to 1 again.
            tap(fragment, 0);
            assertEquals(2L, views(Sections.NODES[tab], "t" + tab));
        }
    }
}
