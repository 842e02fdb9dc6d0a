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
import com.google.firebase.database.ValueEventListener;
import com.weldabex.news.CustomTabActivityHelper;
import com.weldabex.news.ItemClickSupport;
import com.weldabex.news.R;
import com.weldabex.news.WebviewFallback;
import com.weldabex.news.adapter.NewsAdapter;
import com.weldabex.news.model.News;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab listing international news from the Realtime Database. Items are ordered by their "date"
 * child, loaded TOTAL_ITEM_EACH_LOAD at a time, and opened in a Custom Tab when clicked.
 */
public class InternationalFragment extends Fragment implements CustomTabActivityHelper.ConnectionCallback{

    // Total number of item to return on each request to Database.
    private static final int TOTAL_ITEM_EACH_LOAD = 20;
    // adapter to populate list of news
    private NewsAdapter adapter;
    // loading indicator when start application
    ProgressBar progressBar;
    // loading indicator when load more data
    ProgressBar progressBarLoading;
    // layout manager for RecyclerView
    LinearLayoutManager mLayoutManager;
    // layout when data is empty
    TextView emptyView;
    // Current user and Realtime Database references
    FirebaseUser user;
    DatabaseReference mDatabase;
    DatabaseReference newsRef;
    // The search's listener on the earliest article, removed before the next search and on
    // destroy so that only one stays attached.
    ValueEventListener firstNewsListener;

    /**
     * The adapter is built from this same instance, so pages are added to it in place and the
     * adapter is then notified. It is never reassigned after onCreateView.
     */
    private List<News> newsList;
    // To check if current page is the last page or not to load more data
    boolean isLastPage;
    // To check if need to load more data
    boolean isLoading;
    // Current Timestamp of the Last Item loaded
    private long TIMESTAMP;
    // Current ID of the Last Item loaded
    private String KEY;

    SwipeRefreshLayout mySwipeRefreshLayout;
    // For Custom Chrome Tabs
    private CustomTabActivityHelper customTabActivityHelper;
    // For Custom Chrome Tabs
    boolean isTabConnected;

    /**
     * The system recreates fragments through this no-argument constructor, so nothing can be
     * passed in here.
     */
    public InternationalFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_international, container, false);

        final RecyclerView recyclerView    = view.findViewById(R.id.recycler_view);
        progressBar             = view.findViewById(R.id.progress_bar);
        progressBarLoading      = view.findViewById(R.id.loading_progress);
        mySwipeRefreshLayout    = view.findViewById(R.id.swiperefresh);
        emptyView         = view.findViewById(R.id.empty_view);

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        user = mAuth.getCurrentUser();

        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Every query in this class reads from the news/international node.
        newsRef = mDatabase.child("news").child("international");

        newsList    = new ArrayList<>();
        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnScrollListener(recyclerViewOnScrollListener);
        adapter    = new NewsAdapter(getActivity(), newsList);
        recyclerView.setAdapter(adapter);

        // Start custom Tabs if user click on the list item
        customTabActivityHelper = new CustomTabActivityHelper();
        // The helper is created here but bound in onStart. The lifecycle runs onStart after
        // onCreateView, so the helper is set by then.
        customTabActivityHelper.setConnectionCallback(this);

        // Refreshes the list content on Swipe down
        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The swipe spinner is already showing, so performSearch leaves the centre
                        // progress bar hidden during a refresh.
                        newsList.clear();
                        adapter.notifyDataSetChanged();
                        performSearch();
                    }
                }
        );

        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // Launch custom tabs if user click on the list item.
                // Here position indexes the adapter's list. A click while no tab service is
                // connected opens the tab without a session, or the WebView fallback.
                News news = adapter.getNewsList().get(position);
                // Convert the news URL to a Uri object.
                Uri uri = Uri.parse(news.getUrl());
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(customTabActivityHelper.getSession()).build();
                CustomTabActivityHelper.openCustomTab(getActivity(), customTabsIntent, uri, new WebviewFallback());
            }
        });

        // Set default variable
        isLoading = false;
        newsList.clear();
        // The listeners and flags are set first, so the first load starts with isLoading false.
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
     * Listener that loads more data when the list is scrolled to its end.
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

            if(!isLastPage) {
                // This is true once the last item is on screen. For example, with 20 items, first
                // visible 14 and 6 visible, 14 + 6 >= 20 triggers a load. firstVisibleItemPosition
                // is -1 while nothing is laid out, and the >= 0 test rejects it.
                if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                        && firstVisibleItemPosition >= 0 && !isLoading) {
                    // loadMoreData sets isLoading and isLastPage before its query, so later scroll
                    // events cannot start a second request while this one is pending.
                    loadMoreData();
                }
            }
        }
    };

    /**
     * Find the first news item by date and load the first page from it.
     *
     */
    private void performSearch(){
        // Set loading indicator visible
        if(!mySwipeRefreshLayout.isRefreshing()){
            progressBar.setVisibility(View.VISIBLE);
        }

        if (firstNewsListener != null) {
            newsRef.removeEventListener(firstNewsListener);
        }
        // Unlike the page queries, this listener stays attached. It runs again whenever the
        // earliest item changes, and each run clears the list before reloading.
        firstNewsListener = newsRef.orderByChild("date").limitToFirst(1).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                newsList.clear();
                adapter.notifyDataSetChanged();
                if (dataSnapshot.exists()) {
                    emptyView.setVisibility(View.GONE);
                    // update property TIMESTAMP
                    News news = dataSnapshot.getChildren().iterator().next().getValue(News.class);
                    if (news != null){
                        TIMESTAMP = news.getDate();
                        KEY = news.getId();
                        if (newsList.isEmpty()){
                            loadData();
                        }
                    }
                } else {
                    // The node has no items, so the spinner is replaced by the empty view.
                    progressBar.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);

                    // Set Refresh symbol to off
                    if (mySwipeRefreshLayout.isRefreshing()){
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
     * Load the first page of data, starting at the first item.
     *
     */
    private void loadData() {
        // The page flag stays true unless a full page arrives, so a short first page never
        // triggers loadMoreData.
        newsList.clear();
        // Treat as last page until a full page arrives.
        isLastPage = true;

        // startAt(value, key) begins at items whose date is at least TIMESTAMP. The key only
        // orders items that share that date. Starting from the earliest item makes this the first
        // page.
        newsRef.orderByChild("date").startAt(TIMESTAMP, KEY).limitToFirst(TOTAL_ITEM_EACH_LOAD).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!snapshot.hasChildren()){
                    progressBar.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);

                    // Set Refresh symbol to off
                    if (mySwipeRefreshLayout.isRefreshing()){
                        mySwipeRefreshLayout.setRefreshing(false);
                    }

                } else {
                    for (DataSnapshot child : snapshot.getChildren()){
                        News news = child.getValue(News.class);
                        newsList.add(news);
                    }

                    adapter.notifyDataSetChanged();

                    // To check if current page is the last page or not to prevent load more data.
                    // If last page is not reached load more data.
                    if (newsList.size() == TOTAL_ITEM_EACH_LOAD){
                        // A full page of 20 may have more after it, while 13 items means the end.
                        // If exactly 20 items exist, the next load returns only the repeated item,
                        // so increment is 0 and the flag turns true again.
                        isLastPage = false;
                    }

                    // Set loading indicator off
                    progressBar.setVisibility(View.GONE);

                    // Set empty view to on
                    if (newsList.isEmpty()){
                        emptyView.setVisibility(View.VISIBLE);
                    }

                    // Set Refresh symbol to off.
                    if (mySwipeRefreshLayout.isRefreshing()){
                        mySwipeRefreshLayout.setRefreshing(false);
                    }

                }

                // Remove listener
                newsRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                progressBar.setVisibility(View.GONE);
                mySwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Load more data once user scroll to the end of list.
     *
     */
    private void loadMoreData(){
        // Both flags are set before the query. The scroll listener checks them, and only the
        // handler below can clear them.
        isLoading = true;
        // Block further loads until this page has arrived.
        isLastPage = true;
        // Loading indicator visible.
        progressBarLoading.setVisibility(View.VISIBLE);

        // Current Timestamp and ID of the last item of current list.
        long TIMESTAMP = adapter.getNewsList().get(adapter.getItemCount() - 1).getDate();
        // These locals shadow the fields, so the start stored by performSearch stays unchanged.
        // The list must be non-empty here, which the scroll listener ensures by requiring a
        // visible position. The query below asks for TOTAL_ITEM_EACH_LOAD + 1 items from this
        // point.
        String KEY = adapter.getNewsList().get(adapter.getItemCount() - 1).getId();

        // One extra item, since the first result repeats the last item of the current list.
        newsRef.startAt(TIMESTAMP, KEY).orderByChild("date").limitToFirst(TOTAL_ITEM_EACH_LOAD + 1).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.hasChildren()){
                    // If last page is not reached load more data.
                    int increment = 0;
                    // startAt is inclusive, so the first child is the current last item. For
                    // example, if the last item has date 1000, the query returns that item plus up
                    // to 20 after it.
                    boolean isFirst = true;
                    for (DataSnapshot child : snapshot.getChildren()){
                        // First, ignore it since we already have that on previous list, to prevent duplicate data
                        if (isFirst){
                            isFirst = false;
                        } else {
                            News news = child.getValue(News.class);
                            newsList.add(news);
                            increment++;
                        }
                    }

                    // increment counts only new items, so 20 here means a full page and possibly
                    // more to come.
                    if (increment == TOTAL_ITEM_EACH_LOAD){
                        isLastPage = false;
                    }

                    // Loading indicator off
                    progressBarLoading.setVisibility(View.GONE);
                    isLoading = false;
                    adapter.notifyDataSetChanged();
                } else {
                    progressBarLoading.setVisibility(View.GONE);
                    isLoading = false;
                }

                // Remove listener
                newsRef.removeEventListener(this);
            }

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
        // This drops the callback so the helper no longer calls into a destroyed fragment.
        customTabActivityHelper.setConnectionCallback(null);
        newsRef.removeEventListener(firstNewsListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            // Binding in onStart and unbinding in onStop keeps the tab service connected only
            // while the fragment is visible.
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
