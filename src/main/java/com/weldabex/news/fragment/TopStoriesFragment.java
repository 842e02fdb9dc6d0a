/*
 * Shows the articles under news/top_stories as a list ordered by date, loaded twenty at a time.
 * performSearch keeps a listener on the earliest article and, when the list is empty, calls
 * loadData to read the first page from that article. Scrolling to the end runs loadMoreData from
 * the last shown row; isLoading and isLastPage, shared with the scroll listener, keep scroll loads
 * one at a time and stop them after a short page. Tapping a row opens the link in a Custom Tab and
 * raises that article's view count in a database transaction.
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

public class TopStoriesFragment extends Fragment implements CustomTabActivityHelper.ConnectionCallback {

    private CustomTabActivityHelper customTabActivityHelper;
    LinearLayoutManager mLayoutManager;
    /**
     * Built on newsList; every change to that list is followed by notifyDataSetChanged so the rows
     * match.
     */
    private NewsAdapter adapter;
    private List<News> newsList;

    /**
     * Rows requested per query. Scroll loads drop their first child, so they add at most nineteen.
     */
    private static final int TOTAL_ITEM_EACH_LOAD = 20;

    RecyclerView recyclerView;
    ProgressBar progressBar;
    ProgressBar progressBarLoading;
    TextView emptyView;
    SwipeRefreshLayout mySwipeRefreshLayout;
    /**
     * While true, scrolling to the bottom does nothing. It is cleared only when a load returns a
     * full page or a scroll load is cancelled.
     */
    boolean isLastPage = false;
    /**
     * Set while a scroll load waits for its answer, so onScrolled does not start a second one.
     */
    boolean isLoading = false;

    /**
     * Start point for loadData: the date and id of the earliest article, written by performSearch.
     */
    private long TIMESTAMP;
    private String KEY;
    /**
     * Mirrors the Custom Tabs connection state reported through the callbacks.
     */
    boolean isTabConnected = false;

    DatabaseReference mDatabase;
    DatabaseReference newsRef;
    // The search's listener on the earliest article, removed before the next search and on
    // destroy so that only one stays attached.
    ValueEventListener firstNewsListener;
    FirebaseUser user;

    public TopStoriesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_top_stories, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);
        progressBar = view.findViewById(R.id.progress_bar);
        progressBarLoading = view.findViewById(R.id.loading_progress);
        mySwipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        emptyView = view.findViewById(R.id.empty_view);

        //Get firebase auth instance (for user)
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        user = mAuth.getCurrentUser();

        //Get a reference to the Database (For post)
        mDatabase = FirebaseDatabase.getInstance().getReference();

        // Every query, listener and view counter here works on this node.
        newsRef = mDatabase.child("news").child("top_stories");

        newsList = new ArrayList<>();
        mLayoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Adds the paging listener defined further down.
        recyclerView.addOnScrollListener(recyclerViewOnScrollListener);

        adapter = new NewsAdapter(getActivity(), newsList);
        recyclerView.setAdapter(adapter);

        customTabActivityHelper = new CustomTabActivityHelper();
        customTabActivityHelper.setConnectionCallback(this);

        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The list is emptied before searching, and performSearch loads a first
                        // page only when the list is empty.
                        newsList.clear();
                        adapter.notifyDataSetChanged();
                        // Do work to refresh the list here.
                        performSearch();
                    }
                }
        );

        ItemClickSupport.addTo(recyclerView)
                .setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                        // The intent uses the Custom Tabs session once the service connects, and
                        // opens without one before that.
                        News news = adapter.getNewsList().get(position);
                        Uri uri = Uri.parse(news.getUrl());
                        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(customTabActivityHelper.getSession()).build();
                        CustomTabActivityHelper.openCustomTab(getActivity(), customTabsIntent, uri, new WebviewFallback());

                        // The transaction may be retried if the value changes at the same time. A
                        // missing count becomes 1, and a stored 7 becomes 8, read back as a Long
                        // before adding.
                        newsRef.child(news.getId()).child("view").runTransaction(new Transaction.Handler() {
                            @Override
                            public Transaction.Result doTransaction(MutableData mutableData) {
                                if (mutableData.getValue() == null) {
                                    mutableData.setValue(1);
                                } else {
                                    mutableData.setValue((Long) mutableData.getValue() + 1);
                                }

                                return Transaction.success(mutableData);
                            }

                            // The result of the increment is ignored.
                            @Override
                            public void onComplete(DatabaseError databaseError, boolean committed,
                                                   DataSnapshot dataSnapshot) {
                            }
                        });

                    }
                });

        // Initial load when the view is built: clear the state, then search.
        isLoading = false;
        newsList.clear();
        performSearch();

        return view;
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
     * Finds the earliest article and records its date and id. It keeps listening, but reloads only
     * while the list is empty, which is the case on the first load and after a swipe refresh.
     * Later changes to the earliest article update TIMESTAMP and KEY without touching the shown
     * rows.
     */
    private void performSearch() {

        // Avoids showing the centre spinner while the swipe spinner is already running.
        if (!mySwipeRefreshLayout.isRefreshing())
            progressBar.setVisibility(View.VISIBLE);

        // Only one search listener stays attached; the old one is removed before the new one is
        // added.
        if (firstNewsListener != null) {
            newsRef.removeEventListener(firstNewsListener);
        }
        // Orders by date and keeps one row, so the answer is the earliest article.
        firstNewsListener = newsRef.orderByChild("date").limitToFirst(1).addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {

                    emptyView.setVisibility(View.GONE);

                    // With a limit of one, the first child is the only one.
                    News news = dataSnapshot.getChildren().iterator().next().getValue(News.class);

                    if (news != null) {
                        TIMESTAMP = news.getDate();
                        KEY = news.getId();

                        if (newsList.isEmpty()) {
                            // If list is empty, load the first 20 elements
                            loadData();
                        }
                    }
                } else {

                    // The node is empty: show the empty view and stop both spinners.
                    progressBar.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    if (mySwipeRefreshLayout.isRefreshing()) {
                        mySwipeRefreshLayout.setRefreshing(false);
                    }
                }
            }

            // On failure, clear the indicators so the screen does not keep spinning.
            public void onCancelled(DatabaseError databaseError) {
                progressBar.setVisibility(View.GONE);
                mySwipeRefreshLayout.setRefreshing(false);
            }
        });

    }


    /**
     * Reads the first page once, starting at the stored earliest article, and replaces the list
     * with it. Notifying right after the clear keeps the adapter from showing old rows while the
     * read is pending.
     */
    private void loadData() {
        newsList.clear();
        adapter.notifyDataSetChanged();

        // Scroll loading stays off until this answer proves a full page came back.
        isLastPage = true;

        // startAt with the earliest article's own date and id includes that article, so this
        // returns up to twenty of the oldest articles in ascending date order.
        newsRef.orderByChild("date").startAt(TIMESTAMP, KEY).limitToFirst(TOTAL_ITEM_EACH_LOAD).addValueEventListener(new ValueEventListener() {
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

                    // Only exactly twenty rows reopen paging; a page of 8, for example, means the
                    // end has been reached.
                    if (newsList.size() == TOTAL_ITEM_EACH_LOAD)
                        isLastPage = false;

                    progressBar.setVisibility(View.GONE);
                    if (newsList.isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    if (mySwipeRefreshLayout.isRefreshing()) {
                        mySwipeRefreshLayout.setRefreshing(false);
                    }
                }

                // Removes itself after the first answer, turning this into a single read so later
                // changes do not add rows again.
                newsRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressBar.setVisibility(View.GONE);
                mySwipeRefreshLayout.setRefreshing(false);
            }

        });
    }

    /**
     * Loads the page after the last shown row and appends it. Both flags are set before the query,
     * so scroll events that arrive meanwhile do nothing.
     */
    private void loadMoreData() {
        isLoading = true;
        isLastPage = true;
        progressBarLoading.setVisibility(View.VISIBLE);

        // These locals take the last adapter row as the cursor and leave the search's fields as
        // they were.
        long TIMESTAMP = adapter.getNewsList().get(adapter.getItemCount()-1).getDate();
        String KEY = adapter.getNewsList().get(adapter.getItemCount()-1).getId();

        // The inclusive start returns the current last row first, followed by up to nineteen newer
        // ones.
        newsRef.startAt(TIMESTAMP, KEY).orderByChild("date").limitToFirst(TOTAL_ITEM_EACH_LOAD).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {


                if (dataSnapshot.hasChildren()) {

                    boolean first = true;
                    int i = 0;
                    for (DataSnapshot data : dataSnapshot.getChildren()) {

                        // Escape the first id, since it is the same with the last one of previous page
                        if (!first) {
                            News news = data.getValue(News.class);
                            newsList.add(news);
                            i++;
                        } else {
                            first = false;
                        }
                    }

                    // A full page of 20 children gives i = 19 after the skip, which reopens
                    // paging. Any smaller count leaves it closed.
                    if (i == TOTAL_ITEM_EACH_LOAD - 1)
                        isLastPage = false;

                    progressBarLoading.setVisibility(View.GONE);
                    isLoading = false;

                    adapter.notifyDataSetChanged();
                } else {
                    progressBarLoading.setVisibility(View.GONE);
                    isLoading = false;
                }

                // Single read: the listener detaches after its answer.
                newsRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressBarLoading.setVisibility(View.GONE);
                isLoading = false;
                // Reopening paging after a failure lets the next scroll to the end retry.
                isLastPage = false;
            }

        });
    }


    /**
     * Starts a scroll load when the bottom row becomes visible, if paging is open and nothing is
     * loading.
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
            int pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();

            if (!isLastPage) {
                // Condition for reaching to the end of the list
                if ((visibleItemCount + pastVisibleItems) >= totalItemCount && pastVisibleItems >= 0) {

                    if (!isLoading) {
                        loadMoreData();
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // Stops Custom Tabs callbacks into this fragment and detaches the lasting search listener.
        super.onDestroy();
        customTabActivityHelper.setConnectionCallback(null);
        newsRef.removeEventListener(firstNewsListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding happens only while attached and started, and is undone in onStop.
        if (getActivity() != null)
            customTabActivityHelper.bindCustomTabsService(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() != null)
            customTabActivityHelper.unbindCustomTabsService(getActivity());
    }

}
