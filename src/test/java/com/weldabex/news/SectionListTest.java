/*
 * Checks what each tab lists. A node's first 20 articles appear ordered by date and then key,
 * whatever order they were written in. An empty node shows the empty view. A pull-to-refresh puts
 * an earlier article at the top. An article added after a refresh of an empty section shows as a
 * single row. The progress bar, empty view and refresh indicator are checked to end in their idle
 * states.
 */
package com.weldabex.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class SectionListTest {

    @Test
    public void eachTabListsTheFirstTwentyOfItsOwnNodeInDateOrder() {
        Sections.clear();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            order.add(i);
        }
        // A fixed seed keeps the write order shuffled but the same on every run.
        Collections.shuffle(order, new Random(3));
        for (String node : Sections.NODES) {
            // Articles 2k and 2k+1 share a date, so their keys order them.
            for (int i : order) {
                // 25 articles are written, so the first page of 20 must leave out a20 to a24.
                Sections.put(node, String.format("a%02d", i), 1000L + i / 2);
            }
        }

        MainActivity activity = Sections.start();
        for (int tab = 0; tab < Sections.NODES.length; tab++) {
            Fragment fragment = Sections.select(activity, tab);
            List<String> expected = new ArrayList<>();
            for (int i = 0; i < 20; i++) {
                expected.add(Sections.NODES[tab] + String.format(" a%02d", i));
            }
            assertEquals(expected, Sections.titles(fragment));
            assertEquals(View.GONE, fragment.getView().findViewById(R.id.progress_bar).getVisibility());
            assertEquals(View.GONE, fragment.getView().findViewById(R.id.empty_view).getVisibility());
        }
    }

    @Test
    public void aNodeWithNoArticlesShowsTheEmptyView() {
        Sections.clear();

        MainActivity activity = Sections.start();
        for (int tab = 0; tab < Sections.NODES.length; tab++) {
            Fragment fragment = Sections.select(activity, tab);
            assertTrue(Sections.titles(fragment).isEmpty());
            assertEquals(View.GONE, fragment.getView().findViewById(R.id.progress_bar).getVisibility());
            assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.empty_view).getVisibility());
        }
    }

    @Test
    public void pullToRefreshShowsAnEarlierArticleFirstAndStops() {
        Sections.clear();
        for (String node : Sections.NODES) {
            Sections.put(node, "b", 2000L);
            Sections.put(node, "c", 3000L);
        }

        MainActivity activity = Sections.start();
        for (int tab = 0; tab < Sections.NODES.length; tab++) {
            Fragment fragment = Sections.select(activity, tab);
            // The date 1000 - tab is earlier than b at 2000. Tabs 0 and 1 share top_stories, so
            // Most Read sees a1 at 999 ahead of a0 at 1000 and expects a1 first.
            Sections.put(Sections.NODES[tab], "a" + tab, 1000L - tab);

            SwipeRefreshLayout swipe = Sections.refresh(fragment);
            Sections.idle();

            assertEquals(Sections.NODES[tab] + " a" + tab, Sections.titles(fragment).get(0));
            // The refresh indicator must be off once the reload is done.
            assertFalse(swipe.isRefreshing());
        }
    }

    @Test
    public void anArticleAddedAfterARefreshOfAnEmptySectionShowsOnce() {
        Sections.clear();

        MainActivity activity = Sections.start();
        // Most Read looks its node up once a search, so it keeps no listener that a refresh adds to.
        int[] tabs = {0, 2, 3, 4, 5, 6, 7};
        for (int tab : tabs) {
            Fragment fragment = Sections.select(activity, tab);
            Sections.refresh(fragment);
            Sections.idle();
            Sections.put(Sections.NODES[tab], "a", 1000L);
            Sections.idle();

            // Exactly one row: the article must not appear twice after the refresh.
            assertEquals(Collections.singletonList(Sections.NODES[tab] + " a"), Sections.titles(fragment));
        }
    }
}
