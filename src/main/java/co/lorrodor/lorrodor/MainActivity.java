/*
 * Hosts the signed-in screen: a toolbar whose gear icon opens a side drawer of profile fragments,
 * and a bottom navigation bar that switches pages of a view pager. The ACCOUNT_TYPE preference,
 * read with a default of "0", picks both the menu and the page list, so "0" yields four student
 * pages and any other value five facilitator pages. Menu selections set the pager page by fixed
 * index, and page changes push the matching menu item back, so menu order and adapter order must
 * stay aligned. The drawer swaps between the view and edit profile fragments through listener
 * callbacks, and logout or delete clears preferences and returns to login.
 */
package co.lorrodor.lorrodor;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import co.lorrodor.lorrodor.facilitators.FacilitatorsFragment;
import co.lorrodor.lorrodor.feed.CreatePostActivity;
import co.lorrodor.lorrodor.feed.FeedFragment;
import co.lorrodor.lorrodor.group.GroupFragment;
import co.lorrodor.lorrodor.group.JoinGroupActivity;
import co.lorrodor.lorrodor.home.HomeFragment;
import co.lorrodor.lorrodor.login.LoginActivity;
import co.lorrodor.lorrodor.music.MusicFragment;
import co.lorrodor.lorrodor.navigation.ProfileEditFragment;
import co.lorrodor.lorrodor.navigation.ProfileFragment;
import co.lorrodor.lorrodor.utils.BottomNavigationViewHelper;
import co.lorrodor.lorrodor.utils.CustomViewPager;
import co.lorrodor.lorrodor.utils.ViewPagerAdapter;
import co.lorrodor.lorrodor.workbook.WorkbookFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;

public class MainActivity extends AppCompatActivity implements ProfileFragment.ProfileViewListener,
        ProfileEditFragment.ProfileEditListener {

    public static final int PICK_IMAGE = 1;
    private static final String TAG = "MAIN";

    private FirebaseAuth mAuth;
    private Toolbar mToolbar;
    /**
     * Container whose right padding is switched between the small and big values below, depending
     * on the selected bottom tab.
     */
    private RelativeLayout mToolbarImageLayout;
    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle mToggle;
    /**
     * Created once in setupNavigationDrawer and reused each time the drawer swaps between them, so
     * their listeners are set only once.
     */
    private ProfileFragment profileFragment;
    private ProfileEditFragment profileEditFragment;
    private BottomNavigationView bottomNavigationView;
    private CustomViewPager viewPager;

    /**
     * Pixel offsets read once in onCreate from dimension resources; only the right padding varies
     * between tabs, while the other three stay fixed.
     */
    private int mPaddingLeft;
    private int mPaddingRightSmall;
    private int mPaddingRightBig;
    private int mPaddingTop;
    private int mPaddingBottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mAuth = FirebaseAuth.getInstance();
        mToolbarImageLayout = findViewById(R.id.toolbar_image_layout);
        mPaddingLeft = getResources().getDimensionPixelOffset(R.dimen.toolbar_padding_left);
        mPaddingRightSmall = getResources().getDimensionPixelOffset(R.dimen.toolbar_padding_right_small);
        mPaddingRightBig = getResources().getDimensionPixelOffset(R.dimen.toolbar_padding_right_big);
        mPaddingTop = getResources().getDimensionPixelOffset(R.dimen.toolbar_padding_top);
        mPaddingBottom = getResources().getDimensionPixelOffset(R.dimen.toolbar_padding_bottom);

        mDrawer = findViewById(R.id.drawer_layout);
        mToggle = new ActionBarDrawerToggle(this, mDrawer, mToolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        // With the toggle's own indicator turned off, the toolbar shows the gear set below as its
        // home indicator, and the click listener that follows opens the drawer itself.
        mToggle.setDrawerIndicatorEnabled(false);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawer.open();
            }
        });

        // The toggle is still registered so it receives drawer open and close events even though
        // its indicator is hidden.
        mDrawer.addDrawerListener(mToggle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.gear);
        }
        mToggle.syncState();

        setupNavigationDrawer();

        bottomNavigationView = findViewById(R.id.bottomNavigation);
        // Clearing first leaves only the inflated menu's items, so item positions match the pager
        // pages used by onPageSelected.
        bottomNavigationView.getMenu().clear();
        // A missing preference counts as "0", the student layout; any other stored string gives
        // the facilitator layout. setupViewPager repeats this check and must agree with it.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("ACCOUNT_TYPE", "0").equals("0")) {
            bottomNavigationView.inflateMenu(R.menu.home_navigation_student);
            bottomNavigationView.setOnNavigationItemSelectedListener(onNavigationItemSelectedListenerStudent);
        } else {
            bottomNavigationView.inflateMenu(R.menu.home_navigation_facilitator);
            bottomNavigationView.setOnNavigationItemSelectedListener(onNavigationItemSelectedListenerFacilitator);
        }
        BottomNavigationViewHelper.disableShiftMode(bottomNavigationView);

        viewPager = findViewById(R.id.viewpager);
        viewPager.addOnPageChangeListener(onPageChangeListener);
        viewPager.setPagingEnabled(false);
        setupViewPager(viewPager);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing again after creation finishes lets the toggle reflect a drawer state restored
        // from savedInstanceState.
        mToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can refresh its drawable after rotation or another configuration
        // change.
        mToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle is asked first; remaining items are matched by id, and anything unmatched
        // falls through to the default handling.
        if (mToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.add_feed) {
            // Toolbar actions open the post and group screens as new activities on top of this
            // one.
            startActivity(new Intent(this, CreatePostActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.join_group) {
            startActivity(new Intent(this, JoinGroupActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only otherwise leaves the activity.
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    private void setupNavigationDrawer() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        profileEditFragment = ProfileEditFragment.newInstance();
        profileEditFragment.setProfileEditListener(this);
        profileFragment = ProfileFragment.newInstance();
        profileFragment.setProfileViewListener(this);
        // Only the view fragment is attached at start, tagged with TAG; the edit fragment enters
        // later when editProfileClick replaces it in the same container.
        fragmentManager.beginTransaction().add(R.id.nav_view, profileFragment, TAG).commit();
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Page order here defines the indexes used by both navigation listeners: student gets
        // Home, Group, Workbook, Music (0 to 3); facilitator gets Home, Facilitators, Group, Feed,
        // Music (0 to 4).
        String accountType = PreferenceManager.getDefaultSharedPreferences(this).getString("ACCOUNT_TYPE", "0");
        adapter.addFragment(HomeFragment.newInstance());
        if (accountType.equals("0")) {
            adapter.addFragment(GroupFragment.newInstance(accountType));
            adapter.addFragment(WorkbookFragment.newInstance());
            adapter.addFragment(MusicFragment.newInstance());
        } else {
            adapter.addFragment(FacilitatorsFragment.newInstance());
            adapter.addFragment(GroupFragment.newInstance(accountType));
            adapter.addFragment(FeedFragment.newInstance());
            adapter.addFragment(MusicFragment.newInstance());
        }
        viewPager.setAdapter(adapter);
    }

    private final BottomNavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListenerStudent
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            if (item.getItemId() == R.id.action_group) {
                // Padding is set before the item is matched, so even an unknown item that returns
                // false changes it; the group tab gets the small right padding and every other tab
                // the big one.
                mToolbarImageLayout.setPadding(mPaddingLeft, mPaddingTop, mPaddingRightSmall, mPaddingBottom);
            } else {
                mToolbarImageLayout.setPadding(mPaddingLeft, mPaddingTop, mPaddingRightBig, mPaddingBottom);
            }

            if (item.getItemId() == R.id.action_home) {
                // The false argument jumps straight to the page without a smooth scroll, and
                // returning true marks the item as selected.
                viewPager.setCurrentItem(0, false);
                return true;
            }
            if (item.getItemId() == R.id.action_group) {
                viewPager.setCurrentItem(1, false);
                return true;
            }
            if (item.getItemId() == R.id.action_workbook) {
                viewPager.setCurrentItem(2, false);
                return true;
            }
            if (item.getItemId() == R.id.action_music) {
                viewPager.setCurrentItem(3, false);
                return true;
            }
            return false;
        }

    };

    private final BottomNavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListenerFacilitator
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            if (item.getItemId() == R.id.action_feed) {
                // Same padding rule as the student listener, with the feed tab taking the small
                // right padding.
                mToolbarImageLayout.setPadding(mPaddingLeft, mPaddingTop, mPaddingRightSmall, mPaddingBottom);
            } else {
                mToolbarImageLayout.setPadding(mPaddingLeft, mPaddingTop, mPaddingRightBig, mPaddingBottom);
            }

            if (item.getItemId() == R.id.action_home) {
                viewPager.setCurrentItem(0, false);
                return true;
            }
            // Index 1 is reached through action_workbook; in the facilitator adapter that position
            // holds FacilitatorsFragment.
            if (item.getItemId() == R.id.action_workbook) {
                viewPager.setCurrentItem(1, false);
                return true;
            }
            if (item.getItemId() == R.id.action_group) {
                viewPager.setCurrentItem(2, false);
                return true;
            }
            if (item.getItemId() == R.id.action_feed) {
                viewPager.setCurrentItem(3, false);
                return true;
            }
            if (item.getItemId() == R.id.action_music) {
                viewPager.setCurrentItem(4, false);
                return true;
            }
            return false;
        }

    };

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Maps the page index to the menu item at the same position, so page 2 selects the
            // third item. setSelectedItemId calls the navigation listener again, which resets the
            // padding and requests the page already shown.
            bottomNavigationView.setSelectedItemId(bottomNavigationView.getMenu().getItem(position).getItemId());
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    public void doneClick() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Restores the view fragment in the drawer after editing, reusing the instance created in
        // setupNavigationDrawer.
        fragmentTransaction.replace(R.id.nav_view, profileFragment, TAG).commit();
    }

    @Override
    public void deleteClick() {
        // Clears every default shared preference, including ACCOUNT_TYPE, then starts login;
        // finish removes this activity so back does not return to it.
        PreferenceManager.getDefaultSharedPreferences(this).edit().clear().apply();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public void editProfileClick() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Shows the edit fragment in place of the view fragment inside the drawer.
        fragmentTransaction.replace(R.id.nav_view, profileEditFragment, TAG).commit();
    }

    @Override
    public void editImageClick() {

    }

    @Override
    public void dismissClick() {
        // Closes the drawer only when it is open, so calling this with it closed does nothing.
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    public void logOutClick() {
        // Signs out of Firebase before clearing preferences, whereas deleteClick only clears
        // preferences.
        FirebaseAuth.getInstance().signOut();
        PreferenceManager.getDefaultSharedPreferences(this).edit().clear().apply();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

}
