/*
 * Lists the articles stored under news/society in the realtime database in ascending order of
 * their date field, twenty per query. performSearch keeps a listener on the article with the
 * smallest date. Each time that listener fires, it clears the list and has loadData read the first
 * page starting from that article. When the last row scrolls into view, the scroll listener calls
 * loadMoreData to append the page after the last row shown. isLoading and isLastPage are shared by
 * all three and stop overlapping or pointless queries. Tapping a row opens its URL in a custom tab
 * and raises the article's view count in a transaction.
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

public class PoliticsFragment extends Fragment implements CustomTabActivityHelper.ConnectionCallback {

    /**
     * Rows requested by each query. loadMoreData also asks for 20 but drops its first result,
     * which repeats the last row shown, so a full follow-up page adds 19.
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
     * Set while a loadMoreData query is pending, so further scroll events do not start a second
     * one.
     */
    boolean isLoading;
    /**
     * True when no further page is expected. Both loaders set it before they query, which also
     * holds off the scroll listener until an answer comes, and only a full page clears it.
     */
    boolean isLastPage;
    private List<News> newsList;
    private NewsAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Date of the article found by performSearch; together with KEY it is the inclusive start of
     * the first page read by loadData.
     */
    private long TIMESTAMP;
    private String KEY;
    /**
     * Set only by the custom tabs connection callbacks.
     */
    boolean isTabConnected;
    ProgressBar progressBar;
    ProgressBar progressBarLoading;
    LinearLayoutManager mLayoutManager;
    SwipeRefreshLayout mySwipeRefreshLayout;
    TextView emptyView;

    public PoliticsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs after each scroll step. Unless a load is pending or no further page is expected, it
     * asks loadMoreData for the next page once the last row is on screen.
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
                // Example: with 20 rows loaded, the first visible at position 14 and 6 rows
                // visible, 6 + 14 >= 20 starts a load. A negative first position means nothing is
                // laid out, which also keeps loadMoreData from reading index -1 of an empty list.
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
        View root = inflater.inflate(R.layout.fragment_politics, container, false);


        recyclerView = root.findViewById(R.id.recycler_view);
        progressBar = root.findViewById(R.id.progress_bar);
        progressBarLoading = root.findViewById(R.id.loading_progress);
        mySwipeRefreshLayout = root.findViewById(R.id.swiperefresh);
        emptyView = root.findViewById(R.id.empty_view);

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        user = mAuth.getCurrentUser();
        mDatabase = FirebaseDatabase.getInstance().getReference();
        newsRef = mDatabase.child("news").child("politics");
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
                // The rows go at once, before the reload answers. The swipe spinner shows progress
                // meanwhile, so performSearch does not show the progress bar.
                newsList.clear();
                adapter.notifyDataSetChanged();
                performSearch();
            }
        });

        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // Until the custom tabs session is connected, a tap opens the tab without it, or
                // the WebView fallback when no browser provides custom tabs.
                News news = adapter.getNewsList().get(position);
                Uri uri = Uri.parse(news.getUrl());

                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(customTabActivityHelper.getSession())
                        .build();
                CustomTabActivityHelper.openCustomTab(
                        getActivity(), customTabsIntent, uri, new WebviewFallback());

                // trigger view transaction
                mDatabase.child("news").child("politics").child(news.getId()).child("view")
                        .runTransaction(new Transaction.Handler() {
                            // A transaction keeps increments from several clients from overwriting
                            // each other. doTransaction may run more than once, first on a local
                            // value that can be null and then on the server's.
                            @Override
                            public Transaction.Result doTransaction(MutableData mutableData) {
                                // A missing counter starts at 1; a stored whole number comes back
                                // as a Long, which the cast relies on.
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


        // The view is returned before any data arrives; the search callbacks fill the list later.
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
     * Its listener stays attached, so a later change to the earliest article, such as a new
     * article with a smaller date, clears the list and runs loadData again.
     */
    private void performSearch() {
        // display loading msg or progress bar
        if (!mySwipeRefreshLayout.isRefreshing()) {
            // A swipe refresh already shows its own spinner, so this bar appears only for the
            // search started from onCreateView.
            progressBar.setVisibility(View.VISIBLE);
        }
        if (firstNewsListener != null) {
            newsRef.removeEventListener(firstNewsListener);
        }
        // Ordering by the date child and keeping one result picks the article with the smallest
        // date; equal dates are ordered by key.
        firstNewsListener = newsRef.orderByChild("date").limitToFirst(1).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                newsList.clear();
                adapter.notifyDataSetChanged();
                if (dataSnapshot.exists()) {
                    emptyView.setVisibility(View.GONE);

                    // exists() means a child came back, so next() has an element, and
                    // limitToFirst(1) makes it the only one.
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

            // Only the spinners are reset; the list stays empty and the empty view keeps its
            // state.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressBar.setVisibility(View.GONE);
                mySwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Reads up to 20 articles in date order starting at TIMESTAMP and KEY, so the earliest article
     * is the first row.
     */
    private void loadData() {
        newsList.clear();
        isLastPage = true;

        // With a key, startAt takes children dated after TIMESTAMP, or dated on it with a key at
        // or after KEY. This relies on the article's id being its child key.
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

                            // Only a full page means more may follow: 20 rows clear isLastPage,
                            // while 7 rows leave it set and no further load is tried.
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

                    // isLastPage stays set from above, so after a failed first page scrolling
                    // loads nothing until loadData runs again.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        progressBar.setVisibility(View.GONE);
                        mySwipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Appends the page that follows the last row shown, starting the query at that row's date and
     * id.
     */
    private void loadMoreData() {
        isLoading = true;
        isLastPage = true;
        progressBarLoading.setVisibility(View.VISIBLE);
        // These locals shadow the fields of the same names, so the first-page start point kept by
        // performSearch is left unchanged.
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
                                // Reached only when 19 rows were added, that is, a full answer of
                                // 20, so more may follow. By contrast, 12 results add 11 rows and
                                // leave paging stopped.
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

                    // A failed page lowers both flags, so the next scroll past the end tries
                    // again.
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
        // Unregisters this fragment as the helper's connection callback before it goes away.
        customTabActivityHelper.setConnectionCallback(null);
        newsRef.removeEventListener(firstNewsListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The activity check skips binding while the fragment has no host; onStop unbinds under
        // the same check.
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
