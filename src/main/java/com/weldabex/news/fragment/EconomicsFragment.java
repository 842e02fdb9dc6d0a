/*
 * Lists the economics section's articles from the realtime database in pages sorted by their date
 * field and opens a tapped one in a custom tab, adding one to its view count. performSearch keeps
 * a listener on the earliest article; whenever it fires, the list is cleared and loadData reads
 * the first twenty articles from there in a single read. When the list is scrolled to the end,
 * loadMoreData reads the next page, with isLoading and isLastPage deciding when that may happen.
 * Swipe refresh empties the list and restarts at performSearch. The custom tabs service is bound
 * from onStart to onStop.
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
import com.weldabex.news.Constants;
import com.weldabex.news.CustomTabActivityHelper;
import com.weldabex.news.ItemClickSupport;
import com.weldabex.news.R;
import com.weldabex.news.WebviewFallback;
import com.weldabex.news.adapter.NewsAdapter;
import com.weldabex.news.model.News;

import java.util.ArrayList;
import java.util.List;

public class EconomicsFragment extends Fragment implements CustomTabActivityHelper.ConnectionCallback {

    /**
     * Node news/economics, set in onCreateView; all page queries and listener removals use it.
     */
    DatabaseReference newsRef;
    // The search's listener on the earliest article, removed before the next search and on
    // destroy so that only one stays attached.
    ValueEventListener firstNewsListener;

    /**
     * The adapter's list; both loaders append to it before notifyDataSetChanged.
     */
    private List<News> newsList;
    /**
     * progressBar shows during the first page, progressBarLoading during each later page.
     */
    ProgressBar progressBar, progressBarLoading;

    private CustomTabActivityHelper customTabActivityHelper;
    private NewsAdapter adapter;

    LinearLayoutManager mLayoutManager;
    /**
     * isLoading keeps loadMoreData from starting twice; isLastPage stays true until a fetch
     * returns a full page, which stops the scroll listener asking for more.
     */
    boolean isLoading, isLastPage, isTabConnected;

    /**
     * Page size; exactly this many results is read as a sign that more may exist.
     */
    private static final int TOTAL_ITEM_EACH_LOAD = 20;

    TextView emptyView;
    SwipeRefreshLayout mySwipeRefreshLayout;

    FirebaseUser user;
    DatabaseReference mDatabase;

    /**
     * Date and id of the earliest article, stored by performSearch as the point loadData starts
     * from.
     */
    private long TIMESTAMP;
    private String KEY;

    public EconomicsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_economics, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        progressBar = view.findViewById(R.id.progress_bar);
        progressBarLoading = view.findViewById(R.id.loading_progress);
        mySwipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        emptyView = view.findViewById(R.id.empty_view);

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        user = mAuth.getCurrentUser();
        // The root reference serves the view counter path; newsRef narrows it to this section.
        mDatabase = FirebaseDatabase.getInstance().getReference();
        newsRef = mDatabase.child(Constants.FIREBASE_CHILD_NEWS).child(Constants.FIREBASE_CHILD_ECONOMICS);

        newsList = new ArrayList<>();
        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // loadMoreData is called only from this scroll listener.
        recyclerView.addOnScrollListener(recyclerViewOnScrollListener);
        adapter = new NewsAdapter(getActivity(), newsList);
        recyclerView.setAdapter(adapter);

        customTabActivityHelper = new CustomTabActivityHelper();
        customTabActivityHelper.setConnectionCallback(this);

        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The list empties at once; the refresh indicator is switched off by the
                        // callback that finishes the reload.
                        newsList.clear();
                        adapter.notifyDataSetChanged();
                        performSearch();
                    }
                }
        );

        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(
                new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, int position, View v) {

                        // Before the custom tabs service connects the session is null and the tab
                        // opens without it; with no custom tabs browser the WebView fallback opens
                        // the link.
                        News item = adapter.getNewsList().get(position);

                        Uri url = Uri.parse(item.getUrl());
                        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(
                                customTabActivityHelper.getSession())
                                .build();
                        CustomTabActivityHelper.openCustomTab(
                                getActivity(), customTabsIntent, url, new WebviewFallback());

                        // A transaction raises the article's view counter by one even when other
                        // clients write it concurrently; the item's id is the child key.
                        mDatabase.child(Constants.FIREBASE_CHILD_NEWS).child(Constants.FIREBASE_CHILD_ECONOMICS)
                                .child(item.getId()).child(Constants.FIREBASE_CHILD_VIEWS).runTransaction(new Transaction.Handler() {
                            @Override
                            public Transaction.Result doTransaction(MutableData mutableData) {
                                // With no counter it becomes 1; otherwise the stored Long grows by
                                // one, 7 to 8. The database may call this handler repeatedly, so
                                // it uses only mutableData.
                                if (mutableData.getValue() == null) {
                                    mutableData.setValue(1);
                                } else {
                                    mutableData.setValue((Long) mutableData.getValue() + 1);
                                }
                                return Transaction.success(mutableData);
                            }

                            @Override
                            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                                // Transaction completed
                            }
                        });
                    }
                }
        );

        // First load: the flag is reset and the list emptied before searching.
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
     * Takes the first article by date as page one's anchor; the listener stays attached, so any
     * change to that article runs it again and reloads the page.
     */
    private void performSearch() {

        if (!mySwipeRefreshLayout.isRefreshing()) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Removing the old listener keeps repeated refreshes from piling up listeners that would
        // each reload the list.
        if (firstNewsListener != null) {
            newsRef.removeEventListener(firstNewsListener);
        }
        firstNewsListener = newsRef.orderByChild(Constants.FIREBASE_CHILD_DATE).limitToFirst(1).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Clearing here means each firing of the listener rebuilds the list from scratch.
                newsList.clear();
                adapter.notifyDataSetChanged();

                if (dataSnapshot.exists()) {

                    emptyView.setVisibility(View.GONE);

                    // limitToFirst(1) allows at most one child, and exists() ensures one is
                    // present.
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

            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressBar.setVisibility(View.GONE);
                mySwipeRefreshLayout.setRefreshing(false);
            }
        });

    }

    /**
     * Reads at most twenty articles sorted by date from the anchor on; startAt's key argument
     * orders articles that share a date by child key.
     */
    private void loadData() {

        newsList.clear();
        // Paging is off until this fetch returns a full page.
        isLastPage = true;

        newsRef.orderByChild(Constants.FIREBASE_CHILD_DATE).startAt(TIMESTAMP, KEY).limitToFirst(TOTAL_ITEM_EACH_LOAD).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {


                if (!dataSnapshot.hasChildren()) {
                    progressBar.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);

                    if (mySwipeRefreshLayout.isRefreshing()) {
                        mySwipeRefreshLayout.setRefreshing(false);
                    }

                } else {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {

                        News news = snapshot.getValue(News.class);

                        newsList.add(news);

                    }

                    adapter.notifyDataSetChanged();


                    // A full 20 turns paging on; 8 results leave isLastPage true and the scroll
                    // listener idle.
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
                // Removed after one result, so later changes cannot add the same articles again,
                // since the clear sits outside the listener.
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
     * Reads the page that follows the last shown item; isLoading is set first so scrolling does
     * nothing until a callback resets it.
     */
    private void loadMoreData() {
        isLoading = true;
        isLastPage = true;
        progressBarLoading.setVisibility(View.VISIBLE);

        // These locals come from the last shown item and shadow the fields loadData reads.
        final long TIMESTAMP = adapter.getNewsList().get(adapter.getItemCount() - 1).getDate();
        final String KEY = adapter.getNewsList().get(adapter.getItemCount() - 1).getId();

        // startAt includes its anchor, so the last shown item returns as the first child and a
        // page of 20 adds at most 19.
        newsRef.startAt(TIMESTAMP, KEY).orderByChild(Constants.FIREBASE_CHILD_DATE).limitToFirst(TOTAL_ITEM_EACH_LOAD).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.hasChildren()) {

                    boolean isFirst = true;

                    int increment = 0;

                    // The first child is the last item already shown, so it is skipped
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        if (!isFirst) {
                            News news = snapshot.getValue(News.class);
                            newsList.add(news);
                            ++increment;
                        } else {
                            isFirst = false;
                        }
                    }

                    // From 20 children the skip leaves increment 19, a full page, so paging
                    // continues; 5 children give 4 and end it.
                    if (increment == TOTAL_ITEM_EACH_LOAD - 1) {
                        isLastPage = false;
                    }

                    progressBarLoading.setVisibility(View.GONE);

                    isLoading = false;
                    adapter.notifyDataSetChanged();

                } else {
                    // No children means nothing lies beyond the anchor; isLastPage stays true and
                    // paging ends.
                    progressBarLoading.setVisibility(View.GONE);
                    isLoading = false;
                }
                newsRef.removeEventListener(this);
            }

            // Clearing isLastPage after a cancelled read lets the next scroll to the end try
            // again.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressBarLoading.setVisibility(View.GONE);
                isLoading = false;
                isLastPage = false;
            }
        });

    }

    private RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            int visibleItemCount = mLayoutManager.getChildCount();
            int totalItemCount = mLayoutManager.getItemCount();
            int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();

            // For 30 items, first visible position 25 and 5 children on screen, 25 + 5 = 30 >= 30
            // and another page loads; -1 means no item is laid out and fails the third test.
            if (!isLastPage && (visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                    && firstVisibleItemPosition >= 0 && !isLoading) {
                loadMoreData();
            }


        }
    };

    /**
     * Detaches the earliest-article listener so database changes stop reaching this fragment's
     * views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        customTabActivityHelper.setConnectionCallback(null);
        newsRef.removeEventListener(firstNewsListener);
    }

    /**
     * getActivity() is null while the fragment is detached, and then binding and unbinding are
     * skipped.
     */
    @Override
    public void onStart() {
        super.onStart();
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
