/*
 * Each test clears the database, auth and cached profile, signs users in through TestSupport and
 * drives the real activities through Robolectric. Signing in a new user makes that user current,
 * so later screens act for whoever signed in last. createGroup and join go through their own
 * screens and require them to finish. createGroup then finds the group's id by scanning
 * GroupDetails for the name, so names must be unique within a test. Account type "1" is the leader
 * and "0" the student in these tests.
 */
package co.lorrodor.lorrodor.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import co.lorrodor.lorrodor.MainActivity;
import co.lorrodor.lorrodor.R;
import co.lorrodor.lorrodor.TestSupport;
import co.lorrodor.lorrodor.facilitators.CreateGroupActivity;
import co.lorrodor.lorrodor.facilitators.EditGroupActivity;
import co.lorrodor.lorrodor.facilitators.GroupSettingsActivity;
import co.lorrodor.lorrodor.login.LoginActivity;

/** Groups: create, settings, edit, join, the group page, the drawer's list and account deletion. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    @Test
    public void createGroup() {
        TestSupport.reset();
        String uid = TestSupport.signedInUser(TestSupport.newEmail(), "Lea", "1");
        // This screen is opened before any group exists, so the later duplicate check shows that
        // names are looked up on submit, not when the screen opens.
        CreateGroupActivity other = Robolectric.buildActivity(CreateGroupActivity.class).setup().get();
        other.findViewById(R.id.create_group_button).performClick();
        // An empty name is refused without a database round trip, so no idle is needed before
        // reading the error.
        assertEquals("Group Name is required", error(other, R.id.name_field_layout));

        String id = createGroup("Team");
        Map<?, ?> group = (Map<?, ?>) TestSupport.snapshot("GroupDetails/" + id).getValue();
        assertEquals(id, group.get("groupId"));
        assertEquals("Team", group.get("groupName"));
        assertEquals(true, group.get("isGroup"));
        // users maps member uids to true and starts with only the creator.
        assertEquals(Map.of(uid, true), group.get("users"));
        Map<?, ?> messages = (Map<?, ?>) TestSupport.snapshot("GroupMessages/" + id).getValue();
        assertEquals(1, messages.size());
        Map<?, ?> welcome = (Map<?, ?>) messages.values().iterator().next();
        // The group's recentMessage equals the one welcome message stored under GroupMessages.
        assertEquals(welcome, group.get("recentMessage"));
        assertEquals("BOT", welcome.get("senderId"));
        assertTrue(welcome.get("content").toString().startsWith("Hey there! Welcome to your Groups Page."));
        // The user's Groups node holds links whose values are group ids; only the values are
        // compared, so the generated keys don't matter.
        assertEquals(List.of(id), new ArrayList<>(((Map<?, ?>) TestSupport.snapshot("Users/" + uid + "/Groups").getValue()).values()));

        // the name is now taken, also for a screen opened before
        type(other, R.id.name_field_layout, " Team ");
        // " Team " with spaces around it is refused as taken, so the name is matched after
        // trimming.
        other.findViewById(R.id.create_group_button).performClick();
        TestSupport.idle();
        assertEquals("Group Name is already taken", error(other, R.id.name_field_layout));
        assertFalse(other.isFinishing());
        // Still one group, because the refused attempt wrote nothing.
        assertEquals(1, ((Map<?, ?>) TestSupport.snapshot("GroupDetails").getValue()).size());
    }

    @Test
    public void groupSettingsListsGroupsAndOpensEdit() {
        TestSupport.reset();
        TestSupport.signedInUser(TestSupport.newEmail(), "Lea", "1");
        String alpha = createGroup("Alpha");
        createGroup("Beta");
        // The first settings screen is kept as a controller so its lifecycle can later be driven
        // to destroy.
        ActivityController<GroupSettingsActivity> closed = Robolectric.buildActivity(GroupSettingsActivity.class).setup();
        RecyclerView closedList = closed.get().findViewById(R.id.recycler_view);
        // The group count arrives asynchronously, so waitFor keeps idling until the adapter
        // reaches 2.
        TestSupport.waitFor(() -> closedList.getAdapter().getItemCount() == 2);
        GroupSettingsActivity settings = Robolectric.buildActivity(GroupSettingsActivity.class).setup().get();
        RecyclerView list = settings.findViewById(R.id.recycler_view);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // rows lays the list out in a 1080x1920 area, so both rows must fit there to be mapped.
        Map<String, View> rows = rows(list, R.id.item_title);
        assertEquals(Set.of("Alpha", "Beta"), rows.keySet());

        rows.get("Alpha").findViewById(R.id.edit_button).performClick();
        Intent edit = shadowOf(settings).getNextStartedActivity();
        assertEquals(EditGroupActivity.class.getName(), edit.getComponent().getClassName());
        // The edit intent carries the chosen group's id and name as GROUP_ID and GROUP_NAME.
        assertEquals(alpha, edit.getStringExtra("GROUP_ID"));
        assertEquals("Alpha", edit.getStringExtra("GROUP_NAME"));

        // a closed settings screen no longer follows the groups
        closed.pause().stop().destroy();
        // Gamma is created after the destroy: the open screen grows to 3 items while the destroyed
        // one keeps its 2.
        createGroup("Gamma");
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(2, closedList.getAdapter().getItemCount());
    }

    @Test
    public void editGroupListsMembersAndRemovesOne() {
        TestSupport.reset();
        String leader = TestSupport.signedInUser(TestSupport.newEmail(), "Lea", "1");
        String id = createGroup("Team");
        String email = TestSupport.newEmail();
        // Signing in the student makes Sam the current user, so the join below adds Sam to Team.
        String student = TestSupport.signedInUser(email, "Sam", "0");
        join("Team");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditGroupActivity.class)
                .putExtra("GROUP_ID", id).putExtra("GROUP_NAME", "Team");
        // The edit screen is given GROUP_ID and GROUP_NAME just as the settings screen passes
        // them.
        EditGroupActivity edit = Robolectric.buildActivity(EditGroupActivity.class, intent).setup().get();
        // The idle lets the member reads arrive before the toolbar and list are checked.
        TestSupport.idle();
        assertEquals("Team", ((Toolbar) edit.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = edit.findViewById(R.id.recycler_view);
        // Rows are keyed by member name, so the two users need different names.
        Map<String, View> rows = rows(list, R.id.member_name);
        assertEquals(Set.of("Lea", "Sam"), rows.keySet());
        assertEquals(email, ((TextView) rows.get("Sam").findViewById(R.id.member_email)).getText().toString());

        rows.get("Sam").findViewById(R.id.remove_button).performClick();
        TestSupport.idle();
        assertEquals(Set.of("Lea"), rows(list, R.id.member_name).keySet());
        // Removal updates both sides: the group's users map loses Sam, and Sam's Groups links
        // become empty, so they read as null.
        assertEquals(Map.of(leader, true), TestSupport.snapshot("GroupDetails/" + id + "/users").getValue());
        assertNull(TestSupport.snapshot("Users/" + student + "/Groups").getValue());
    }

    @Test
    public void joinGroupByName() {
        TestSupport.reset();
        TestSupport.signedInUser(TestSupport.newEmail(), "Lea", "1");
        String id = createGroup("Team");
        String student = TestSupport.signedInUser(TestSupport.newEmail(), "Sam", "0");
        JoinGroupActivity join = Robolectric.buildActivity(JoinGroupActivity.class).setup().get();
        join.findViewById(R.id.join_group_button).performClick();
        assertEquals("Group Name is required", error(join, R.id.name_field_layout));
        type(join, R.id.name_field_layout, "Nope");
        join.findViewById(R.id.join_group_button).performClick();
        TestSupport.idle();
        // An unknown name shows an error and keeps the screen open.
        assertEquals("Group not found", error(join, R.id.name_field_layout));
        assertFalse(join.isFinishing());

        join("Team");
        // Membership is a true value in the group's users map under the student's uid.
        assertEquals(true, TestSupport.snapshot("GroupDetails/" + id + "/users/" + student).getValue());
        // joining again adds no second link
        join("Team");
        // After two joins there is still a single link to the group.
        assertEquals(List.of(id), new ArrayList<>(((Map<?, ?>) TestSupport.snapshot("Users/" + student + "/Groups").getValue()).values()));
    }

    @Test
    public void groupPageShowsMessagesAndSends() {
        TestSupport.reset();
        TestSupport.signedInUser(TestSupport.newEmail(), "Lea", "1");
        String id = createGroup("Team");
        String student = TestSupport.signedInUser(TestSupport.newEmail(), "Sam", "0");
        join("Team");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.action_group).performClick();
        TestSupport.idle();
        ListView groups = main.findViewById(R.id.group_list);
        ListView messages = main.findViewById(R.id.message_list);
        // Sam belongs to one group, so the group list has one row.
        assertEquals(1, groups.getAdapter().getCount());
        assertEquals("Team", line(groups, 0, android.R.id.text1));
        assertEquals(1, messages.getAdapter().getCount());
        // The welcome message written by createGroup is at first the only message.
        assertTrue(line(messages, 0, android.R.id.text2).startsWith("Hey there! Welcome"));

        type(main, R.id.message_field_layout, "Hello all");
        main.findViewById(R.id.send_button).performClick();
        TestSupport.idle();
        assertEquals(2, messages.getAdapter().getCount());
        // The new message is added at position 1, after the welcome, and shows the sender's name.
        assertEquals("Sam", line(messages, 1, android.R.id.text1));
        assertEquals("Hello all", line(messages, 1, android.R.id.text2));
        Map<?, ?> recent = (Map<?, ?>) TestSupport.snapshot("GroupDetails/" + id + "/recentMessage").getValue();
        // recentMessage must match one of the messages stored under GroupMessages, here the one
        // just sent.
        assertTrue(((Map<?, ?>) TestSupport.snapshot("GroupMessages/" + id).getValue()).containsValue(recent));
        assertEquals(student, recent.get("senderId"));
        assertEquals("Sam", recent.get("senderName"));
        assertEquals("Hello all", recent.get("content"));

        // a student's toolbar offers joining a group
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.join_group).isVisible());
        // The menu item starts JoinGroupActivity, read back from the recorded intent.
        shadowOf(main).clickMenuItem(R.id.join_group);
        assertEquals(JoinGroupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteAccountCleansUpGroups() {
        TestSupport.reset();
        String leaderEmail = TestSupport.newEmail();
        String leader = TestSupport.signedInUser(leaderEmail, "Lea", "1");
        String id = createGroup("Team");
        createGroup("Solo");
        String other = TestSupport.signedInUser(TestSupport.newEmail(), "Tom", "0");
        join("Team");
        String student = TestSupport.signedInUser(TestSupport.newEmail(), "Sam", "0");
        join("Team");

        // a student only leaves the group
        deleteThroughDrawer("Team");
        // Tom and the leader remain members; only Sam is removed from users, and Sam's whole Users
        // node is gone.
        assertEquals(Map.of(leader, true, other, true), TestSupport.snapshot("GroupDetails/" + id + "/users").getValue());
        assertNull(TestSupport.snapshot("Users/" + student).getValue());

        // a leader's groups go with the account, also from the members' links
        FirebaseAuth.getInstance().signInWithEmailAndPassword(leaderEmail, "secret1");
        // The cached profile is rewritten with type "1" so the app treats the newly signed-in
        // account as a leader.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ACCOUNT_TYPE", "1").commit();
        TestSupport.idle();
        deleteThroughDrawer("Team", "Solo");
        // Removing Tom's links can finish after the screen closes, so this waits until Tom's
        // Groups node is gone.
        TestSupport.waitFor(() -> TestSupport.snapshot("Users/" + other + "/Groups").getValue() == null);
        // With both of the leader's groups deleted, the GroupDetails and GroupMessages roots are
        // empty and read as null.
        assertNull(TestSupport.snapshot("GroupDetails").getValue());
        assertNull(TestSupport.snapshot("GroupMessages").getValue());
        assertNull(TestSupport.snapshot("Users/" + leader).getValue());
    }

    /** The drawer lists the user's groups; edit profile, delete, confirm; then the login screen opens. */
    private static void deleteThroughDrawer(String... groups) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View drawer = main.findViewById(R.id.nav_view);
        RecyclerView list = drawer.findViewById(R.id.recycler_view);
        // The drawer's group list arrives asynchronously; its count must equal the number of names
        // given before the names are compared.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == groups.length);
        assertEquals(Set.of(groups), rows(list, R.id.item_title).keySet());
        drawer.findViewById(R.id.edit_profile_button).performClick();
        // The idle lets the edit-profile click take effect before delete is clicked.
        TestSupport.idle();
        drawer.findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion ends by finishing MainActivity after several async steps, so waitFor polls for
        // that instead of a single idle.
        TestSupport.waitFor(main::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds a new create screen on every call. After success it scans every stored group for an
     * equal groupName and throws AssertionError when none matches.
     */
    private static String createGroup(String name) {
        CreateGroupActivity create = Robolectric.buildActivity(CreateGroupActivity.class).setup().get();
        type(create, R.id.name_field_layout, name);
        create.findViewById(R.id.create_group_button).performClick();
        TestSupport.idle();
        // A finished screen is how a successful creation shows itself.
        assertTrue(create.isFinishing());
        for (Map.Entry<?, ?> group : ((Map<?, ?>) TestSupport.snapshot("GroupDetails").getValue()).entrySet()) {
            if (name.equals(((Map<?, ?>) group.getValue()).get("groupName"))) {
                return (String) group.getKey();
            }
        }
        throw new AssertionError("no group " + name);
    }

    /**
     * Joins as the currently signed-in user; the screen finishing marks success.
     */
    private static void join(String name) {
        JoinGroupActivity join = Robolectric.buildActivity(JoinGroupActivity.class).setup().get();
        type(join, R.id.name_field_layout, name);
        join.findViewById(R.id.join_group_button).performClick();
        TestSupport.idle();
        assertTrue(join.isFinishing());
    }

    static void type(Activity activity, int layout, String text) {
        ((TextInputLayout) activity.findViewById(layout)).getEditText().setText(text);
    }

    /**
     * String.valueOf turns a missing error into "null", so comparing against a message never
     * dereferences null.
     */
    static String error(Activity activity, int layout) {
        return String.valueOf(((TextInputLayout) activity.findViewById(layout)).getError());
    }

    /**
     * Asks the adapter for a fresh row view at the position, so the ListView needs no layout pass.
     */
    static String line(ListView list, int position, int textId) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(textId)).getText().toString();
    }

    /** Lays the list out and maps each row by the text of its textId view. */
    static Map<String, View> rows(RecyclerView list, int textId) {
        // A fixed 1080x1920 measure and layout make the RecyclerView create its rows; only rows
        // that fit in that area become children and are mapped.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        Map<String, View> rows = new HashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // When two rows show the same text, the later one replaces the earlier one in the map.
            rows.put(((TextView) row.findViewById(textId)).getText().toString(), row);
        }
        return rows;
    }
}
