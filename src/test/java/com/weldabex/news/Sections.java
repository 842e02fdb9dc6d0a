/*
 * Helpers the Robolectric tests share for starting MainActivity, switching tabs, pulling to
 * refresh, reading a tab's list and writing articles into the database. The methods that trigger
 * work run the main looper afterwards, so the app's posted work and callbacks have finished before
 * a test asserts.
 */
package com.weldabex.news;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.weldabex.news.adapter.NewsAdapter;
import com.weldabex.news.model.News;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives MainActivity as a person would, tab by tab, and puts articles into the stand-in
 * database.
 */
final class Sections {

    /** The node that each tab lists, in tab order. */
    static final String[] NODES = {"top_stories", "top_stories", "politics", "economics", "culture",
            "society", "sport", "international"};

    private Sections() {
    }

    static void idle() {
        // Runs everything queued on the main looper, which includes fragment transactions and
        // callbacks posted there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        return activity;
    }

    static Fragment select(MainActivity activity, int tab) {
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(tab, false);
        idle();
        // FragmentPagerAdapter tags each fragment android:switcher:<pager id>:<position>, so the
        // tab's fragment is found by that tag.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
    }

    static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.recycler_view);
    }

    /** Pulls the list down to refresh it, as the swipe gesture does. */
    static SwipeRefreshLayout refresh(Fragment fragment) {
        SwipeRefreshLayout swipe = fragment.getView().findViewById(R.id.swiperefresh);
        // setRefreshing does not call the refresh listener, so the private listener field is read
        // and called directly, as a swipe would do.
        swipe.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        return swipe;
    }

    static List<String> titles(Fragment fragment) {
        List<String> titles = new ArrayList<>();
        // Reads the adapter's list, not the rows on screen, so rows that are not laid out count
        // too.
        for (News news : ((NewsAdapter) list(fragment).getAdapter()).getNewsList()) {
            titles.add(news.getTitle());
        }
        return titles;
    }

    static void clear() {
        // Null at the root removes every node.
        FirebaseDatabase.getInstance().getReference().setValue(null);
    }

    static void put(String node, String id, long date) {
        Map<String, Object> article = new LinkedHashMap<>();
        article.put("id", id);
        article.put("title", node + " " + id);
        article.put("url", "https://news.example.com/" + node + "/" + id);
        article.put("date", date);
        // For example, put(culture, b, 2000) writes news/culture/b with title culture b and a url
        // ending in culture/b.
        FirebaseDatabase.getInstance().getReference().child("news").child(node).child(id).setValue(article);
    }
}
