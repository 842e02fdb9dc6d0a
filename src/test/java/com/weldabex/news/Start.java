package com.weldabex.news;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileReader;
import java.io.Reader;

import browser.StandInBrowser;

/**
 * Starts the app in its host, Robolectric: puts the sample database (or the file that
 * -Ddatabase names) into the stand-in database, installs the stand-in browser, starts
 * MainActivity and prints what each tab shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        try (Reader reader = new FileReader(System.getProperty("database", "stubs/sample-database.json"))) {
            FirebaseDatabase.getInstance().getReference().setValue(new Gson().fromJson(reader, Object.class));
        }
        StandInBrowser.install(RuntimeEnvironment.getApplication());

        MainActivity activity = Sections.start();
        ViewPager pager = activity.findViewById(R.id.pager);
        for (int tab = 0; tab < pager.getAdapter().getCount(); tab++) {
            Fragment fragment = Sections.select(activity, tab);
            System.out.println("== " + pager.getAdapter().getPageTitle(tab));
            TextView emptyView = fragment.getView().findViewById(R.id.empty_view);
            if (emptyView.getVisibility() == View.VISIBLE) {
                System.out.println("   " + emptyView.getText());
            }
            for (String title : Sections.titles(fragment)) {
                System.out.println("   " + title);
            }
        }
    }
}
