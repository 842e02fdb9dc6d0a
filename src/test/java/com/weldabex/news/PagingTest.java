/*
 * Checks paging on every tab. Scrolling to the last row loads the next page until the node runs
 * out. A node of exactly one page makes one more load that finds nothing. A scroll made while a
 * pull-to-refresh reload is pending adds no page. Each case rebuilds the database and starts a new
 * activity for each tab.
 */
package com.weldabex.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PagingTest {

    /** Scrolls to the last row; answers whether that started loading a page. */
    private static boolean scrollToEnd(Fragment fragment) {
        Sections.list(fragment).scrollBy(0, 1000000);
        // The indicator is read before idle, since running the looper delivers the page and the
        // indicator would be gone by then.
        boolean loading = fragment.getView().findViewById(R.id.loading_progress).getVisibility() == View.VISIBLE;
        Sections.idle();
        return loading;
    }

    private static List<String> articles(String node, int count) {
        Sections.clear();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Pairs of articles share a date, so only its key tells a page's cursor from its pair.
            Sections.put(node, String.format("a%02d", i), 1000L + i / 2);
            titles.add(node + String.format(" a%02d", i));
        }
        return titles;
    }

    @Test
    public void scrollingShowsAllFortyFiveArticlesOnceInOrder() {
        for (int tab = 0; tab < Sections.NODES.length; tab++) {
            List<String> expected = articles(Sections.NODES[tab], 45);
            Fragment fragment = Sections.select(Sections.start(), tab);

            int pages = 0;
            // pages < 10 ends the loop if loading never stops.
            while (scrollToEnd(fragment) && pages < 10) {
                pages++;
            }
            assertEquals(expected, Sections.titles(fragment));
            assertEquals(View.GONE, fragment.getView().findViewById(R.id.loading_progress).getVisibility());
        }
    }

    @Test
    public void aNodeOfExactlyOnePageLoadsOneEmptyPageAndStops() {
        for (int tab = 0; tab < Sections.NODES.length; tab++) {
            List<String> expected = articles(Sections.NODES[tab], 20);
            Fragment fragment = Sections.select(Sections.start(), tab);

            // The first scroll loads a page that turns out to be empty, and the second finds
            // loading stopped.
            assertTrue(scrollToEnd(fragment));
            assertFalse(scrollToEnd(fragment));
            assertEquals(expected, Sections.titles(fragment));
            assertEquals(View.GONE, fragment.getView().findViewById(R.id.loading_progress).getVisibility());
        }
    }

    @Test
    public void aScrollBeforeAPullToRefreshReloadsWaitsForTheFirstPage() {
        for (int tab = 0; tab < Sections.NODES.length; tab++) {
            List<String> expected = articles(Sections.NODES[tab], 45);
            Fragment fragment = Sections.select(Sections.start(), tab);

            Sections.refresh(fragment);
            // The refresh is not idled first, so this scroll comes while the reload is
            // outstanding, and the list must end with just the first 20.
            scrollToEnd(fragment);
            assertEquals(expected.subList(0, 20), Sections.titles(fragment));
        }
    }
}
