/*
 * Shows the articles kept under news/society in the realtime database, sorted by ascending date
 * and fetched twenty per query. A live listener from performSearch tracks the article with the
 * smallest date. Whenever it fires, the list is emptied and loadData reads the first page
 * beginning at that article. Scrolling the last row into view calls loadMoreData, which adds the
 * page after the last row shown. The isLoading and isLastPage flags, read by the scroll listener
 * and written by both loaders, prevent overlapping or useless queries. A tap opens the row's URL
 * in a custom tab and increments the article's view count in a transaction.
 */
package com.weldabex.news.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.weldabex.news.CustomTabActivityHelper;
import com.weldabex.news.ItemClickSupport;
import com.weldabex.news.R;
import com.weldabex.news.WebviewFallback;
import com.weldabex.news.adapter.NewsAdapter;
import com.weldabex.news.model.News;

import java.util.ArrayList;
import java.util.List;

public class SocietyFragment extends Fragment implements CustomTabActivityHelper.ConnectionCallback {

    /**
     * Size of every query. loadMoreData requests 20 too but skips its first child, the last row
     * already on screen, so a full later page adds 19 rows.
     */
    private static final int TOTAL_ITEM_EACH_LOAD = 20;
    private CustomTabActivityHelper customTabActivityHelper;
    FirebaseUser user;
    DatabaseReference mDatabase;
    DatabaseReference newsRef;
    // The search's listener on the earliest article, removed before the next search and on
    // destroy so that only one stays attached.
    ValueEventListener firstNewsListener;
    /**
     * True while a loadMoreData query is outstanding, so extra scroll events cannot start another.
     */
    boolean isLoading;
    /**
     * Marks that no further page is expected. Each loader raises it before querying, which also
     * holds off the scroll listener meanwhile, and only a full page lowers it.
     */
    boolean isLastPage;
    private List<News> newsList;
    private NewsAdapter adapter;
    /**
     * Date of the earliest article found by performSearch; paired with KEY it is where loadData's
     * first page begins, inclusively.
     */
    private long TIMESTAMP;
    private String KEY;
    /**
     * Changed only by the custom tabs connection callbacks.
     */
    boolean isTabConnected;
    ProgressBar progressBar;
    ProgressBar progressBarLoading;
    LinearLayoutManager mLayoutManager;
    SwipeRefreshLayout mySwipeRefreshLayout;
    TextView emptyView;

    public SocietyFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Checked on each scroll step. When the last row is visible and neither flag blocks it, this
     * requests the next page through loadMoreData.
     */
    private RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int visibleItemCount = mLayoutManager.getChildCount();
            int totalItemCount = mLayoutManager.getItemCount();
            int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();

            if (!isLastPage) {
                // Example: 20 rows, first visible position 14 and 6 visible rows give 6 + 14 >=
                // 20, so a load begins. A negative first position means no row is laid out, which
                // also stops loadMoreData from reading index -1 of an empty list.
                if (visibleItemCount + firstVisibleItemPosition >= totalItemCount
                        && firstVisibleItemPosition >= 0
                        && !isLoading) {
                    loadMoreData();
                }
            }
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_society, container, false);


        // Only a local here; later code reaches the list through mLayoutManager, adapter and the
        // view passed to callbacks.
        RecyclerView recyclerView = root.findViewById(R.id.recycler_view);
        progressBar = root.findViewById(R.id.progress_bar);
        progressBarLoading = root.findViewById(R.id.loading_progress);
        mySwipeRefreshLayout = root.findViewById(R.id.swiperefresh);
        emptyView = root.findViewById(R.id.empty_view);

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        user = mAuth.getCurrentUser();
        mDatabase = FirebaseDatabase.getInstance().getReference();
        newsRef = mDatabase.child("news").child("society");
        newsList = new ArrayList<>();

        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnScrollListener(recyclerViewOnScrollListener);

        adapter = new NewsAdapter(getActivity(), newsList);
        recyclerView.setAdapter(adapter);

        customTabActivityHelper = new CustomTabActivityHelper();
        customTabActivityHelper.setConnectionCallback(this);

        // Setup refresh listener which triggers new data loading
        mySwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The old rows disappear right away. While the swipe spinner is showing,
                // performSearch does not show the progress bar.
                newsList.clear();
                adapter.notifyDataSetChanged();
                performSearch();
            }
        });

        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // Taps made before the custom tabs session connects open the tab without it, or
                // the WebView fallback when no browser provides custom tabs.
                News news = adapter.getNewsList().get(position);
                Uri uri = Uri.parse(news.getUrl());

                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(customTabActivityHelper.getSession())
                        .build();
                CustomTabActivityHelper.openCustomTab(
                        getActivity(), customTabsIntent, uri, new WebviewFallback());

                // trigger view transaction
                mDatabase.child("news").child("society").child(news.getId()).child("view")
                        .runTransaction(new Transaction.Handler() {
                            // Using a transaction stops concurrent taps on different clients from
                            // losing increments. doTransaction can be called several times, first
                            // with a local value that may be null, then with the server's.
                            @Override
                            public Transaction.Result doTransaction(MutableData mutableData) {
                                // An absent counter becomes 1; a stored whole number arrives as a
                                // Long, as the cast requires.
                                if (mutableData.getValue() == null) {
                                    mutableData.setValue(1);
                                } else {
                                    mutableData.setValue((Long) mutableData.getValue() + 1);
                                }
                                return Transaction.success(mutableData);
                            }

                            @Override
                            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {

                            }
                        });
            }
        });


        // The view is returned before any data arrives, and the search callbacks populate the list
        // afterwards.
        isLoading = false;
        newsList.clear();
        performSearch();
        return root;
    }

    @Override
    public void onCustomTabsConnected() {
        isTabConnected = true;
    }

    @Override
    public void onCustomTabsDisconnected() {
        isTabConnected = false;
    }

    /**
     * The listener is left attached, so if the earliest article changes, for instance when an
     * article with a smaller date is added, the list is cleared and loadData runs once more.
     */
    private void performSearch() {
        // display loading msg or progress bar
        if (!mySwipeRefreshLayout.isRefreshing()) {
            // A swipe refresh has its own spinner, so this bar shows only for the search begun in
            // onCreateView.
            progressBar.setVisibility(View.VISIBLE);
        }
        if (firstNewsListener != null) {
            newsRef.removeEventListener(firstNewsListener);
        }
        // Sorting on the date child and limiting to one result selects the article with the
        // smallest date; equal dates fall back to key order.
        firstNewsListener = newsRef.orderByChild("date").limitToFirst(1).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                newsList.clear();
                adapter.notifyDataSetChanged();
                if (dataSnapshot.exists()) {
                    emptyView.setVisibility(View.GONE);

                    // Since exists() is true a child is present, so next() succeeds, and
                    // limitToFirst(1) makes it the sole child.
                    News news = dataSnapshot.getChildren().iterator().next().getValue(News.class);
                    if (news != null) {
                        TIMESTAMP = news.getDate();
                        KEY = news.getId();

                        if (newsList.isEmpty()) {
                            loadData();
                        }
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    if (mySwipeRefreshLayout.isRefreshing()) {
                        mySwipeRefreshLayout.setRefreshing(false);
                    }
                }
            }

            // Just the spinners are reset; the list remains empty and the empty view is left as it
            // was.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressBar.setVisibility(View.GONE);
                mySwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Fetches at most 20 articles in date order beginning at TIMESTAMP and KEY, so the earliest
     * article becomes the first row.
     */
    private void loadData() {
        newsList.clear();
        isLastPage = true;

        // Given a key, startAt returns children whose date is after TIMESTAMP, or equal to it with
        // a key at or after KEY. This depends on the article's id being its child key.
        newsRef.orderByChild("date").startAt(TIMESTAMP, KEY).limitToFirst(TOTAL_ITEM_EACH_LOAD)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (!dataSnapshot.hasChildren()) {
                            progressBar.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            if (mySwipeRefreshLayout.isRefreshing()) {
                                mySwipeRefreshLayout.setRefreshing(false);
                            }
                        } else {
                            for (DataSnapshot data : dataSnapshot.getChildren()) {
                                News news = data.getValue(News.class);
                                newsList.add(news);
                            }
                            adapter.notifyDataSetChanged();

                            // More pages are expected only after a full page: 20 rows lower
                            // isLastPage, whereas 7 rows keep it raised and stop further loads.
                            if (newsList.size() == TOTAL_ITEM_EACH_LOAD) {
                                isLastPage = false;
                            }
                            progressBar.setVisibility(View.GONE);
                            if (newsList.isEmpty()) {
                                emptyView.setVisibility(View.VISIBLE);
                            }
                            if (mySwipeRefreshLayout.isRefreshing()) {
                                mySwipeRefreshLayout.setRefreshing(false);
                            }
                        }
                        newsRef.removeEventListener(this);
                    }

                    // isLastPage was raised above and stays so; after a failed first page,
                    // scrolling fetches nothing until loadData runs again.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        progressBar.setVisibility(View.GONE);
                        mySwipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Adds the page after the last visible row, using that row's date and id as the query's start.
     */
    private void loadMoreData() {
        isLoading = true;
        isLastPage = true;
        progressBarLoading.setVisibility(View.VISIBLE);
        // Locals with the same names as the fields, so the first-page start point held for
        // loadData stays untouched.
        long TIMESTAMP = adapter.getNewsList().get(adapter.getItemCount() - 1).getDate();
        String KEY = adapter.getNewsList().get(adapter.getItemCount() - 1).getId();
        newsRef.startAt(TIMESTAMP, KEY).orderByChild("date").limitToFirst(TOTAL_ITEM_EACH_LOAD)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.hasChildren()) {
                            boolean isFirst = true;
                            int i = 0;
                            for (DataSnapshot data : dataSnapshot.getChildren()) {

                                // the first child is the last item already shown
                                if (!isFirst) {
                                    News news = data.getValue(News.class);
                                    newsList.add(news);
                                    i++;
                                } else {
                                    isFirst = false;
                                }
                            }

                            // Check whether is last page or not
                            if (i == TOTAL_ITEM_EACH_LOAD - 1) {
                                // Reached only when 19 rows were appended, i.e. the query returned
                                // a full 20, so another page may exist. Returning 12 instead
                                // appends 11 and keeps paging off.
                                isLastPage = false;
                            }

                            progressBarLoading.setVisibility(View.GONE);
                            isLoading = false;
                            adapter.notifyDataSetChanged();
                        } else {
                            progressBarLoading.setVisibility(View.GONE);
                            isLoading = false;
                        }
                        newsRef.removeEventListener(this);
                    }

                    // After a failure both flags drop, so the next scroll to the end retries.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        progressBarLoading.setVisibility(View.GONE);
                        isLoading = false;
                        isLastPage = false;
                    }
                });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes this fragment as the helper's connection callback before it is destroyed.
        customTabActivityHelper.setConnectionCallback(null);
        newsRef.removeEventListener(firstNewsListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding is skipped when the fragment has no host activity; onStop unbinds under the same
        // check.
        if (getActivity() != null) {
            customTabActivityHelper.bindCustomTabsService(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() != null) {
            customTabActivityHelper.unbindCustomTabsService(getActivity());
        }
    }
}
