/*
 * One test drives a facilitator through MainActivity: the group page has no join action, while the
 * feed page shows an add action that starts CreatePostActivity. An empty post is refused and
 * writes nothing. Two posts then appear in the main screen's list, newest first, and each stored
 * post names the author's uid as senderId.
 */
package co.lorrodor.lorrodor.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import co.lorrodor.lorrodor.MainActivity;
import co.lorrodor.lorrodor.R;
import co.lorrodor.lorrodor.TestSupport;

/** The facilitators' feed page and its add action. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    @Test
    public void postShowsInFeedNewestFirst() {
        TestSupport.reset();
        // Account type "1" gets the feed tab and its add action; the returned uid is later
        // compared with each stored senderId.
        String uid = TestSupport.signedInUser(TestSupport.newEmail(), "Lea", "1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // a leader's group page has no join action
        main.findViewById(R.id.action_group).performClick();
        TestSupport.idle();
        assertNull(menu.findItem(R.id.join_group));
        main.findViewById(R.id.action_feed).performClick();
        TestSupport.idle();
        assertTrue(menu.findItem(R.id.add_feed).isVisible());
        shadowOf(main).clickMenuItem(R.id.add_feed);
        // The recorded intent is reused to build both post screens, so each one starts as if
        // launched from the menu.
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(CreatePostActivity.class.getName(), add.getComponent().getClassName());

        CreatePostActivity create = Robolectric.buildActivity(CreatePostActivity.class, add).setup().get();
        create.findViewById(R.id.post_button).performClick();
        TestSupport.idle();
        assertEquals("Post is required", String.valueOf(((TextInputLayout) create.findViewById(R.id.post_field_layout)).getError()));
        assertFalse(create.isFinishing());
        // A null value means the refused attempt wrote nothing under Posts.
        assertNull(TestSupport.snapshot("Posts").getValue());

        post(create, "First post");
        post(Robolectric.buildActivity(CreatePostActivity.class, add).setup().get(), "Second post");
        ListView posts = main.findViewById(R.id.post_list);
        // The main activity stays alive while the post screens run, and its list already holds
        // both posts without being rebuilt.
        assertEquals(2, posts.getAdapter().getCount());
        assertEquals("Lea", line(posts, 0, android.R.id.text1));
        // Row 0 holding the second post shows that newer posts come first.
        assertEquals("Second post", line(posts, 0, android.R.id.text2));
        assertEquals("First post", line(posts, 1, android.R.id.text2));
        for (Object stored : ((Map<?, ?>) TestSupport.snapshot("Posts").getValue()).values()) {
            assertEquals(uid, ((Map<?, ?>) stored).get("senderId"));
        }
    }

    /**
     * Fills the field, submits and requires the screen to finish, which is how a successful post
     * ends.
     */
    private static void post(CreatePostActivity create, String text) {
        ((TextInputLayout) create.findViewById(R.id.post_field_layout)).getEditText().setText(text);
        create.findViewById(R.id.post_button).performClick();
        TestSupport.idle();
        assertTrue(create.isFinishing());
    }

    /**
     * Asks the adapter for a fresh row view at the position, so the ListView needs no layout pass.
     */
    private static String line(ListView list, int position, int textId) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(textId)).getText().toString();
    }
}
