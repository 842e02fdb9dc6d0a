/*
 * Shows the sport articles stored under news/sport as a scrolling list, oldest date first, in
 * pages of twenty. performSearch reads the earliest article to get a start date and id, and
 * loadData then fetches the first page from that point. Scrolling to the end calls loadMoreData,
 * which continues from the last shown item; isLoading and isLastPage, shared by the loads and the
 * scroll listener, allow one scroll load at a time. Tapping a row opens its link in a Custom Tab,
 * bound between onStart and onStop, and raises the article's view counter in a transaction.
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

public class SportFragment extends Fragment implements CustomTabActivityHelper.ConnectionCallback {

    private CustomTabActivityHelper customTabActivityHelper;
    /**
     * The adapter is built on newsList, which the loads fill in place and then announce with
     * notifyDataSetChanged.
     */
    private NewsAdapter adapter;
    private List<News> newsList;
    LinearLayoutManager mLayoutManager;
    ProgressBar progressBar;
    ProgressBar progressBarLoading;
    TextView emptyView;
    SwipeRefreshLayout mySwipeRefreshLayout;
    /**
     * Blocks scroll-triggered loading. It stays true until a load returns a full page or a scroll
     * load is cancelled.
     */
    boolean isLastPage = false;
    /**
     * True from the start of a scroll load until its answer or cancellation, so onScrolled cannot
     * start a second load while one is pending.
     */
    boolean isLoading = false;
    /**
     * Follows the Custom Tabs connection callbacks below.
     */
    boolean isTabConnected = false;
    /**
     * Date and id of the earliest article found by performSearch; loadData starts its query at
     * this pair.
     */
    private long TIMESTAMP;
    private String KEY;
    /**
     * Page size. A scroll load asks for this many rows but adds at most one fewer, because its
     * first child repeats the last shown item.
     */
    private static final int TOTAL_ITEM_EACH_LOAD = 20;

    DatabaseReference mDatabase;
    /**
     * The node that every query and listener here reads; mDatabase is the root, from which the
     * view counter builds the same path again.
     */
    DatabaseReference newsRef;
    // The search's listener on the earliest article, removed before the next search and on
    // destroy so that only one stays attached.
    ValueEventListener firstNewsListener;
    FirebaseUser user;

    public SportFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_sport, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        progressBar = view.findViewById(R.id.progress_bar);
        progressBarLoading = view.findViewById(R.id.loading_progress);
        mySwipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        emptyView = view.findViewById(R.id.empty_view);

        //Get firebase auth instance (for user)
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        user = mAuth.getCurrentUser();

        //Get a reference to the Database (For post)
        mDatabase = FirebaseDatabase.getInstance().getReference();
        newsRef = mDatabase.child("news").child("sport");

        newsList = new ArrayList<>();
        mLayoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The listener defined below watches the scroll position and triggers paging.
        recyclerView.addOnScrollListener(recyclerViewOnScrollListener);

        adapter = new NewsAdapter(getActivity(), newsList);
        recyclerView.setAdapter(adapter);

        customTabActivityHelper = new CustomTabActivityHelper();
        customTabActivityHelper.setConnectionCallback(this);

        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Clearing and notifying first removes the old rows at once while the new
                        // search runs.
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
                        // Before the Custom Tabs service connects the session is null and the tab
                        // opens without it; with no Custom Tabs browser the WebView fallback opens
                        // the link.
                        News news = adapter.getNewsList().get(position);
                        Uri uri = Uri.parse(news.getUrl());
                        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(customTabActivityHelper.getSession()).build();
                        CustomTabActivityHelper.openCustomTab(getActivity(), customTabsIntent, uri, new WebviewFallback());

                        // The database can rerun a transaction when the value changes at the same
                        // time. A missing counter starts at 1, and an existing count of 4 becomes
                        // 5. The cast relies on the number being read back as a Long.
                        mDatabase.child("news").child("sport").child(news.getId()).child("view").runTransaction(new Transaction.Handler() {
                            @Override
                            public Transaction.Result doTransaction(MutableData mutableData) {
                                if (mutableData.getValue() == null) {
                                    mutableData.setValue(1);
                                } else {
                                    mutableData.setValue((Long) mutableData.getValue() + 1);
                                }

                                return Transaction.success(mutableData);
                            }

                            // Nothing is done with the outcome of the increment.
                            @Override
                            public void onComplete(DatabaseError databaseError, boolean committed,
                                                   DataSnapshot dataSnapshot) {
                            }
                        });

                    }
                });

        // The first load happens when the view is created: reset the flag and list, then search.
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
     * Starts or restarts the list. It attaches a lasting listener on the earliest article by date
     * and stores that article's date and id as the start point for loadData. The spinner is
     * stopped here only on the empty and cancelled paths; on success loadData stops it.
     */
    private void performSearch() {

        // Shows the centre spinner only when the swipe spinner is not already visible, so only one
        // indicator appears.
        if (!mySwipeRefreshLayout.isRefreshing())
            progressBar.setVisibility(View.VISIBLE);

        // Detaches the previous search's listener before adding a new one, so repeated refreshes
        // do not stack listeners.
        if (firstNewsListener != null) {
            newsRef.removeEventListener(firstNewsListener);
        }
        // Ordering by date and keeping one row returns the earliest article. The listener stays
        // attached, so onDataChange runs again whenever that earliest article changes, clearing
        // the list and reloading the first page each time.
        firstNewsListener = newsRef.orderByChild("date").limitToFirst(1).addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {

                newsList.clear();
                adapter.notifyDataSetChanged();

                if (dataSnapshot.exists()) {

                    emptyView.setVisibility(View.GONE);

                    // The query is limited to one row, so the first child is the only child.
                    News news = dataSnapshot.getChildren().iterator().next().getValue(News.class);

                    if (news != null) {
                        TIMESTAMP = news.getDate();
                        KEY = news.getId();

                        // The list was cleared a few lines above, so loadData runs every time this
                        // branch is reached.
                        if (newsList.isEmpty()) {
                            // If list is empty, load the first 20 elements
                            loadData();

                        }
                    }
                } else {

                    // No articles exist: hide the spinner, show the empty view and end any swipe
                    // refresh.
                    progressBar.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    if (mySwipeRefreshLayout.isRefreshing()) {
                        mySwipeRefreshLayout.setRefreshing(false);
                    }
                }
            }

            // Both indicators are reset so the screen is not left spinning after a failed read.
            public void onCancelled(DatabaseError databaseError) {
                progressBar.setVisibility(View.GONE);
                mySwipeRefreshLayout.setRefreshing(false);
            }
        });

    }


    /**
     * Replaces the list with the first page, read once from the stored start point. It closes
     * scroll paging until the answer shows that a full page came back.
     */
    private void loadData() {
        newsList.clear();

        isLastPage = true;

        // Ordering by date ascending and starting at the earliest article's own date and id
        // includes that article, so up to twenty of the oldest articles arrive in date order.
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

                    // Only a full page reopens paging. For example, 13 results leave isLastPage
                    // true, and scrolling never asks for more.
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

                // The listener removes itself after its first answer, making this a one-time read;
                // later changes do not append rows again.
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
     * Appends the next page after the last shown item. It sets isLoading and isLastPage first, so
     * that further scroll events wait until this answer arrives.
     */
    private void loadMoreData() {
        isLoading = true;
        isLastPage = true;
        progressBarLoading.setVisibility(View.VISIBLE);

        // The cursor is the last row in the adapter. These locals shadow the fields, so the
        // search's start point stays unchanged.
        long TIMESTAMP = adapter.getNewsList().get(adapter.getItemCount()-1).getDate();
        String KEY = adapter.getNewsList().get(adapter.getItemCount()-1).getId();

        // startAt is inclusive, so the first child returned is the row already at the end of the
        // list.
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

                    // With 20 children, the first is skipped and i reaches 19, so more may follow
                    // and paging stays open. With 12 children, i is 11 and paging stays closed.
                    if (i == TOTAL_ITEM_EACH_LOAD - 1)
                        isLastPage = false;

                    progressBarLoading.setVisibility(View.GONE);
                    isLoading = false;

                    adapter.notifyDataSetChanged();
                } else {
                    progressBarLoading.setVisibility(View.GONE);
                    isLoading = false;
                }

                // One-time read, as in loadData.
                newsRef.removeEventListener(this);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressBarLoading.setVisibility(View.GONE);
                isLoading = false;
                // Clearing isLastPage on failure lets the next scroll to the bottom try again.
                isLastPage = false;
            }

        });
    }

    /**
     * Triggers loadMoreData when the last row comes into view, unless paging is closed or a load
     * is pending.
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
        // The connection callback is dropped so the helper no longer calls into this fragment, and
        // the search's lasting listener is detached.
        super.onDestroy();
        customTabActivityHelper.setConnectionCallback(null);
        newsRef.removeEventListener(firstNewsListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The service is bound only while the fragment is started; onStop unbinds it, so a session
        // can exist only in between.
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
