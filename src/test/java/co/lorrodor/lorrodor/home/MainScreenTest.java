/*
 * Most tests build MainActivity for a freshly signed-in user of a given account type and move
 * between pages by tapping bottom navigation items, reading the shown page from the pager's
 * adapter. Taps on rows and buttons are checked through the intent the activity records, taken
 * with getNextStartedActivity. The home test serves a generated RSS feed from a local HttpServer
 * and points HomeFragment at it. The workbook, guide, music and facilitator tests check fixed
 * titles, URLs and target activities.
 */
package co.lorrodor.lorrodor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import co.lorrodor.lorrodor.MainActivity;
import co.lorrodor.lorrodor.R;
import co.lorrodor.lorrodor.TestSupport;
import co.lorrodor.lorrodor.facilitators.CreateGroupActivity;
import co.lorrodor.lorrodor.facilitators.FacilitatorsFragment;
import co.lorrodor.lorrodor.facilitators.GroupSettingsActivity;
import co.lorrodor.lorrodor.feed.FeedFragment;
import co.lorrodor.lorrodor.group.GroupFragment;
import co.lorrodor.lorrodor.music.MusicFragment;
import co.lorrodor.lorrodor.workbook.WorkbookActivity;
import co.lorrodor.lorrodor.workbook.WorkbookFragment;
import co.lorrodor.lorrodor.workbook.WorkbookViewerActivity;

/** The main screen's pages: tabs, home feed, workbooks, guides, music and the facilitators hub. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Signs in a new unique user named Ann Lee with the given type before building the activity,
     * so the screen reads that user's profile.
     */
    private static MainActivity main(String accountType) {
        TestSupport.signedInUser(TestSupport.newEmail(), "Ann Lee", accountType);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the bottom tab and returns the page the pager then shows. */
    private static Fragment tab(MainActivity activity, int itemId) {
        // Clicking the navigation item's view selects it as a user tap would, and the idle lets
        // the pager switch.
        activity.findViewById(itemId).performClick();
        TestSupport.idle();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // With an adapter that returns its stored instances, this is the fragment on screen;
        // isResumed confirms it is the active page.
        Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        assertTrue(page.isResumed());
        return page;
    }

    private static View row(Fragment page, int position) {
        RecyclerView list = page.getView().findViewById(R.id.recycler_view);
        // Scrolling first creates a holder for positions beyond the first screen; without it
        // findViewHolderForAdapterPosition can return null.
        list.scrollToPosition(position);
        TestSupport.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns the next recorded started intent, or null when the click started nothing.
     */
    private static Intent tap(View view, Activity activity) {
        view.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tabsShowTheirPagesForStudentAndFacilitator() {
        TestSupport.reset();
        MainActivity student = main("0");
        // A student has four tabs in this order, with no feed tab.
        int[] ids = {R.id.action_home, R.id.action_group, R.id.action_workbook, R.id.action_music};
        Class<?>[] pages = {HomeFragment.class, GroupFragment.class, WorkbookFragment.class, MusicFragment.class};
        checkTabs(student, ids, pages);
        // Paging is off: the pager takes no swipe.
        ViewPager pager = student.findViewById(R.id.viewpager);
        // A plain DOWN at (100, 100); with paging disabled both handlers return false, so the
        // pager takes no part of the gesture.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0);
        assertFalse(pager.onInterceptTouchEvent(down) || pager.onTouchEvent(down));

        // A second reset and a leader: the tab order changes, a feed tab is added, and
        // action_workbook shows the facilitators page.
        TestSupport.reset();
        MainActivity leader = main("1");
        checkTabs(leader, new int[]{R.id.action_home, R.id.action_workbook, R.id.action_group, R.id.action_feed, R.id.action_music},
                new Class<?>[]{HomeFragment.class, FacilitatorsFragment.class, GroupFragment.class, FeedFragment.class, MusicFragment.class});
    }

    private static void checkTabs(MainActivity activity, int[] ids, Class<?>[] pages) {
        BottomNavigationView nav = activity.findViewById(R.id.bottomNavigation);
        assertEquals(ids.length, nav.getMenu().size());
        // Walking from the last tab to the first makes each tap go to a different tab than the one
        // before, and each check covers item id, page class and selection.
        for (int i = ids.length - 1; i >= 0; i--) {
            assertEquals(ids[i], nav.getMenu().getItem(i).getItemId());
            assertEquals(pages[i], tab(activity, ids[i]).getClass());
            assertEquals(ids[i], nav.getSelectedItemId());
        }
    }

    @Test
    public void homeShowsFeaturedHeaderAndWhatsNewListAndOpensPost() throws Exception {
        TestSupport.reset();
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Five items: two with category Priceless Featured (the first has no image), two with
        // Priceless Whats New (the second has no image) and one with Other. The header is expected
        // to show the first Featured item even without an image, and the list only the two Whats
        // New items in feed order.
        byte[] rss = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>Blog</title>"
                + "<link>" + base + "</link><description>d</description>"
                + item(base, "Old news", "Other") + noImage(item(base, "Top story", "Priceless Featured"))
                + item(base, "New one", "Priceless Whats New") + item(base, "Second top", "Priceless Featured")
                + noImage(item(base, "New two", "Priceless Whats New")) + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
        // Every request to /feed gets the same bytes, with the declared length matching the body;
        // close ends the exchange.
        server.createContext("/feed", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/rss+xml");
            exchange.sendResponseHeaders(200, rss.length);
            exchange.getResponseBody().write(rss);
            exchange.close();
        });
        server.start();
        try {
            // A bare FragmentActivity hosts the fragment so its feed URL can be set before it is
            // attached.
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            HomeFragment home = HomeFragment.newInstance();
            // feedUrl is set before commitNow attaches the fragment, so the feed is read from the
            // local server.
            home.feedUrl = base + "/feed";
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
            TextView header = activity.findViewById(R.id.header_title);
            RecyclerView list = activity.findViewById(R.id.recycler_view);
            // The feed is read asynchronously, so waitFor idles until the adapter has 2 items and
            // both rows are laid out as children.
            TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
            assertEquals("Top story", header.getText().toString());
            assertEquals("New one", ((TextView) list.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
            assertEquals("New two", ((TextView) list.getChildAt(1).findViewById(R.id.item_title)).getText().toString());
            Intent open = tap(list.getChildAt(1), activity);
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            // The row opens its post link as a view intent, with the space written as %20 by
            // item().
            assertEquals(base + "/post/New%20two", open.getDataString());
            // The header image opens the link of the Featured item shown in the header.
            assertEquals(base + "/post/Top%20story", tap(activity.findViewById(R.id.header_image), activity).getDataString());
        } finally {
            // stop(0) shuts the server down at once, and the finally block runs it even when an
            // assertion fails.
            server.stop(0);
        }
    }

    private static String noImage(String item) {
        // Removes the self-closing enclosure tag, leaving an item with no image URL.
        return item.replaceAll("<enclosure[^>]*/>", "");
    }

    /**
     * Each item links to base + "/post/" + the title with spaces as %20 and carries a JPEG
     * enclosure served under base.
     */
    private static String item(String base, String title, String category) {
        return "<item><title>" + title + "</title><link>" + base + "/post/" + title.replace(" ", "%20") + "</link>"
                + "<category>" + category + "</category><enclosure url=\"" + base + "/img.jpg\" type=\"image/jpeg\" length=\"1\"/></item>";
    }

    @Test
    public void workbookTapOpensViewerOnItsPdf() {
        TestSupport.reset();
        MainActivity activity = main("0");
        Fragment page = tab(activity, R.id.action_workbook);
        // Row 2 of the workbook list is the Masterpiece workbook.
        Intent open = tap(row(page, 2), activity);
        assertEquals(WorkbookViewerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Masterpiece", open.getStringExtra("TITLE"));
        assertTrue(open.getStringExtra("PDF_URL").endsWith("/Masterpiece-Workbook-Mobile-Version.pdf"));
        WorkbookViewerActivity viewer = Robolectric.buildActivity(WorkbookViewerActivity.class, open).setup().get();
        assertEquals("Masterpiece", viewer.getSupportActionBar().getTitle().toString());
        // The viewer's WebView is asked to load exactly the PDF_URL extra.
        assertEquals(open.getStringExtra("PDF_URL"), shadowOf((WebView) viewer.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void guidesSwitchVersionAndRememberIt() {
        TestSupport.reset();
        // After reset no version is stored, so the guides screen starts on the public school
        // version.
        WorkbookActivity guides = Robolectric.buildActivity(WorkbookActivity.class).setup().get();
        TextView title = guides.findViewById(R.id.version_title);
        View small = guides.findViewById(R.id.small_groups_button);
        assertEquals("Public School Version", title.getText().toString());
        TestSupport.idle();
        RecyclerView list = guides.findViewById(R.id.recycler_view);
        // Row 0 of the public school version opens that version's guide PDF.
        assertTrue(tap(list.getChildAt(0), guides).getStringExtra("PDF_URL").endsWith("/Public-School-Love-Thy-Selfie-Facilitators-Guide-compressed.pdf"));

        // The version buttons stay invisible until version_text is tapped, and version_button
        // hides them again.
        assertEquals(View.INVISIBLE, small.getVisibility());
        guides.findViewById(R.id.version_text).performClick();
        assertEquals(View.VISIBLE, small.getVisibility());
        small.performClick();
        TestSupport.idle();
        assertEquals("Small Groups Version", title.getText().toString());
        // After the switch, row 0 opens the small groups guide under the same title.
        Intent open = tap(list.getChildAt(0), guides);
        assertEquals("Love Thy Selfie", open.getStringExtra("TITLE"));
        assertTrue(open.getStringExtra("PDF_URL").endsWith("/Small-Groups-Love-Thy-Selfie-Facilitators-Guide-compressed.pdf"));
        guides.findViewById(R.id.version_button).performClick();
        assertEquals(View.INVISIBLE, small.getVisibility());

        // A new screen starts on the version chosen last, so the choice outlives the activity.
        WorkbookActivity again = Robolectric.buildActivity(WorkbookActivity.class).setup().get();
        assertEquals("Small Groups Version", ((TextView) again.findViewById(R.id.version_title)).getText().toString());
        again.findViewById(R.id.version_text).performClick();
        // The reopened screen can switch back to the public school version.
        again.findViewById(R.id.public_school_button).performClick();
        assertEquals("Public School Version", ((TextView) again.findViewById(R.id.version_title)).getText().toString());
    }

    @Test
    public void musicShowsFeaturedPlaylistsAndOpensSpotifyAndYoutube() {
        TestSupport.reset();
        MainActivity activity = main("0");
        Fragment page = tab(activity, R.id.action_music);
        // Featured is the mood shown first, with four playlists.
        assertEquals("Featured", ((TextView) page.getView().findViewById(R.id.mood_title)).getText().toString());
        assertEquals(4, ((RecyclerView) page.getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        // row() scrolls rows 0 and 3 into view before their buttons are tapped; each button sends
        // a view intent with a fixed URI that is compared as a whole string.
        Intent spotify = tap(row(page, 0).findViewById(R.id.spotify_button), activity);
        assertEquals(Intent.ACTION_VIEW, spotify.getAction());
        assertEquals("spotify:playlist:3NAH5E0nobtRXKL6U7KWE4?si=FEwuhoR-SwW5iGY4NhtOMQ:play", spotify.getDataString());
        Intent youtube = tap(row(page, 3).findViewById(R.id.youtube_button), activity);
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertEquals("https://www.youtube.com/playlist?list=PLxLwMTgMLlayKuCOc_MJU_tYUAOBHcuMV", youtube.getDataString());
    }

    @Test
    public void facilitatorsPageOpensGuidesCreateGroupAndSettings() {
        TestSupport.reset();
        MainActivity activity = main("1");
        // For a leader the workbook tab shows the facilitators page, and each of its three buttons
        // starts a different activity.
        View page = tab(activity, R.id.action_workbook).getView();
        assertEquals(WorkbookActivity.class.getName(), tap(page.findViewById(R.id.facilitator_resources_button), activity).getComponent().getClassName());
        assertEquals(CreateGroupActivity.class.getName(), tap(page.findViewById(R.id.create_group_button), activity).getComponent().getClassName());
        assertEquals(GroupSettingsActivity.class.getName(), tap(page.findViewById(R.id.group_settings_button), activity).getComponent().getClassName());
    }
}
