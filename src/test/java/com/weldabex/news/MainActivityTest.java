/*
 * Checks that the pager has eight tabs and that each one shows its title, holds its own fragment
 * class and lists only the articles of its own database node. One article keyed only is put in
 * each node. Tabs 0 and 1 both read top_stories, so Most Read expects top_stories only.
 */
package com.weldabex.news;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.weldabex.news.fragment.CultureFragment;
import com.weldabex.news.fragment.EconomicsFragment;
import com.weldabex.news.fragment.InternationalFragment;
import com.weldabex.news.fragment.MostReadFragment;
import com.weldabex.news.fragment.PoliticsFragment;
import com.weldabex.news.fragment.SocietyFragment;
import com.weldabex.news.fragment.SportFragment;
import com.weldabex.news.fragment.TopStoriesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String[] TITLES = {"Top Stories", "Most Read", "Politics", "Economics",
            "Culture", "Society", "Sport", "International"};
    private static final Class<?>[] FRAGMENTS = {TopStoriesFragment.class, MostReadFragment.class,
            PoliticsFragment.class, EconomicsFragment.class, CultureFragment.class,
            SocietyFragment.class, SportFragment.class, InternationalFragment.class};

    @Test
    public void showsTheEightSectionsAsTabsEachListingItsOwnNode() {
        Sections.clear();
        for (String node : Sections.NODES) {
            // top_stories is written twice with the same key, so the second write replaces the
            // first and the node still holds one article.
            Sections.put(node, "only", 1000L);
        }

        MainActivity activity = Sections.start();
        ViewPager pager = activity.findViewById(R.id.pager);
        PagerTabStrip strip = (PagerTabStrip) pager.getChildAt(0);
        assertEquals(TITLES.length, pager.getAdapter().getCount());

        for (int tab = 0; tab < TITLES.length; tab++) {
            Fragment fragment = Sections.select(activity, tab);
            // Child 1 of a PagerTabStrip is the text view for the current page's title, between
            // the previous and next ones.
            assertEquals(TITLES[tab], ((TextView) strip.getChildAt(1)).getText().toString());
            assertEquals(FRAGMENTS[tab], fragment.getClass());
            assertEquals(Collections.singletonList(Sections.NODES[tab] + " only"), Sections.titles(fragment));
        }
    }
}
