/*
 * Hosts a ViewPager of eight section tabs. TITLES gives the tab count and labels, and getItem
 * builds each tab's fragment from the same position, so the two orders must stay aligned: position
 * 3, for example, is titled title_economics and gets an EconomicsFragment. FragmentPagerAdapter
 * keeps the fragments it has built in the fragment manager and calls getItem only for a position
 * that has none yet.
 */
package com.weldabex.news;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.weldabex.news.fragment.CultureFragment;
import com.weldabex.news.fragment.EconomicsFragment;
import com.weldabex.news.fragment.InternationalFragment;
import com.weldabex.news.fragment.MostReadFragment;
import com.weldabex.news.fragment.PoliticsFragment;
import com.weldabex.news.fragment.SocietyFragment;
import com.weldabex.news.fragment.SportFragment;
import com.weldabex.news.fragment.TopStoriesFragment;

/**
 * Shows the sections as tabs, each listing its own articles.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Tab order for the labels. Its length is getCount, so a title added here without a case in
     * getItem would give that tab an InternationalFragment.
     */
    private static final int[] TITLES = {
            R.string.title_top_stories, R.string.title_most_read, R.string.title_politics,
            R.string.title_economics, R.string.title_culture, R.string.title_society,
            R.string.title_sport, R.string.title_international
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
    }

    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new TopStoriesFragment();
                case 1:
                    return new MostReadFragment();
                case 2:
                    return new PoliticsFragment();
                case 3:
                    return new EconomicsFragment();
                case 4:
                    return new CultureFragment();
                case 5:
                    return new SocietyFragment();
                case 6:
                    return new SportFragment();
                // Position 7, and any higher position, lands here.
                default:
                    return new InternationalFragment();
            }
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Resolves the string resource for the tab strip label.
            return getString(TITLES[position]);
        }
    }
}
