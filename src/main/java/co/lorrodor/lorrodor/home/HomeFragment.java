/*
 * Builds the home screen: a header with a featured post's image and title above a horizontal list
 * of recent posts. Both are filled from an RSS channel that MainViewModel publishes through
 * getChannel. Each channel that arrives is scanned for two category labels, and matching articles
 * go into premierPosts or whatsNewPosts; whatsNewPosts is the same list the adapter shows. Swipe
 * to refresh empties both lists and calls fetchFeed again, and the spinner stops when a non-null
 * channel arrives. A tap on the header or on a list item opens that article's link in a Custom
 * Tab.
 */
package co.lorrodor.lorrodor.home;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.lorrodor.lorrodor.R;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.prof.rssparser.Article;

import java.util.ArrayList;

public class HomeFragment extends Fragment implements HomeAdapter.PostClickListener {
    private static final String TAG = "HOME";

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private HomeAdapter mAdapter;
    ArrayList<Article> premierPosts;
    ArrayList<Article> whatsNewPosts;

    private TextView headerTitle;
    private SimpleDraweeView headerImage;

    private FirebaseFirestore db;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MainViewModel viewModel;
    String feedUrl = "https://blog.example/feed/";

    public static HomeFragment newInstance() {
        // The Bundle is empty; no arguments are read.
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        headerImage = view.findViewById(R.id.header_image);
        headerTitle = view.findViewById(R.id.header_title);
        LinearLayout recyclerLayout = view.findViewById(R.id.recycler_layout);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_layout);
        mSwipeRefreshLayout.setOnRefreshListener(
                () -> {
                    // Clearing whatsNewPosts also empties the adapter's data, because both refer
                    // to one list, so the adapter is told before the fetch. The header keeps its
                    // last post until a new featured one arrives.
                    premierPosts.clear();
                    whatsNewPosts.clear();
                    mAdapter.notifyDataSetChanged();
                    mSwipeRefreshLayout.setRefreshing(true);
                    viewModel.fetchFeed();

                }
        );

        premierPosts = new ArrayList<>();
        whatsNewPosts = new ArrayList<>();
        premierPosts.clear();
        whatsNewPosts.clear();
        viewModel = new ViewModelProvider(this).get(MainViewModel.class);
        viewModel.setFeedUrl(feedUrl);


        // The observer is tied to the view's lifecycle. The contains checks skip articles already
        // held if a channel is delivered again.
        viewModel.getChannel().observe(getViewLifecycleOwner(), channel -> {
            if (channel != null) {
                for (Article p : channel.getArticles()) {
                    if (p.getCategories().contains("Priceless Featured") && !premierPosts.contains(p)) {
                        premierPosts.add(p);

                        // The header always shows the first featured post collected. It is set
                        // again on each addition but only changes after the lists were cleared.
                        Article firstPremPost = premierPosts.get(0);

                        Uri imgUri = firstPremPost.getImage() != null ? Uri.parse(firstPremPost.getImage()) : null;
                        String title = firstPremPost.getTitle();
                        headerTitle.setText(title);
                        headerImage.setImageURI(imgUri);

                    }
                    // This label is checked apart from the featured one, so an article with both
                    // labels shows in the header list and in the row list.
                    if (p.getCategories().contains("Priceless Whats New") && !whatsNewPosts.contains(p)) {
                        whatsNewPosts.add(p);
                        mAdapter.notifyDataSetChanged();
                    }
                }
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        viewModel.fetchFeed();

        headerImage.setOnClickListener(v -> {
            // Nothing happens until a featured post exists; otherwise the same first post the
            // header shows is opened.
            if (premierPosts.isEmpty()) {
                return;
            }
            Article premPost = premierPosts.get(0);
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(getContext(), Uri.parse(premPost.getLink()));
        });

        // Each item is a square as tall as the list minus 4dp.
        layoutManager = new LinearLayoutManager(this.getContext(), RecyclerView.HORIZONTAL, false) {
            @Override
            public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
                // Returning true makes RecyclerView keep these params. Example: a 738 px tall list
                // at density 2.75 makes 4 dp equal 11 px, so each item is 727 by 727 px.
                int height = getHeight() - getValueInDP(getContext(), 4);
                lp.height = height;
                lp.width = height;
                return true;
            }
        };

        recyclerView.setLayoutManager(layoutManager);
        db = FirebaseFirestore.getInstance();
        mAdapter = new HomeAdapter(whatsNewPosts);
        mAdapter.setListener(this);
        recyclerView.setAdapter(mAdapter);
        // The status bar height comes from a platform dimen resource; if none is found the id is 0
        // and the height stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize});
        // This is the theme's action bar size, or 0 if it is not set.
        int actionBarHeight = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();

        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Two action bar heights are subtracted. Example: a 2000 px screen with a 60 px status bar
        // and 150 px bars leaves 1640 px, so the header gets 902 px minus its bottom margin and
        // the list gets 738 px.
        int usableHeight = screenHeight - statusBarHeight - 2 * actionBarHeight;

        //set the header height to 55% and round it to an whole integer
        RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) headerImage.getLayoutParams();
        imgParams.height = (int) (0.55 * usableHeight) - (int) getResources().getDimension(R.dimen.header_bottom_margin);
        headerImage.setLayoutParams(imgParams);

        LinearLayout.LayoutParams recyclerParams = (LinearLayout.LayoutParams) recyclerLayout.getLayoutParams();
        recyclerParams.height = (int) (0.45 * usableHeight);
        recyclerLayout.setLayoutParams(recyclerParams);

        return view;
    }

    /**
     * Converts dp to pixels for the screen density and drops the fraction: 4 dp at density 2.625
     * is 10.5, returned as 10.
     */
    public static int getValueInDP(Context context, int value) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                r.getDisplayMetrics());
    }

    @Override
    public void onPostClick(String url) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(getContext(), Uri.parse(url));
    }
}
