/*
 * Opens MainActivity's start drawer and checks the profile pane in it: the cached name and email,
 * editing name, picture and email, the password prompt before an email change after an old
 * sign-in, the group lists, and logging out. The profile and edit panes take turns as the fragment
 * in nav_view, so tests find the current pane with findFragmentById and wait for a swap with
 * TestSupport.waitFor. Results are read back from the Users node, the default SharedPreferences
 * and the current FirebaseAuth user. Drawer movement is driven by animate, which steps the drawer
 * and the main looper in small ticks.
 */
package co.lorrodor.lorrodor.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.Map;

import co.lorrodor.lorrodor.MainActivity;
import co.lorrodor.lorrodor.R;
import co.lorrodor.lorrodor.TestSupport;
import co.lorrodor.lorrodor.login.LoginActivity;

/** The profile drawer of the main screen: profile, edit profile, log out. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The same preferences the screens use as their profile cache.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Each round calls computeScroll and advances the main looper by 16 ms, stopping once the
     * drawer reaches the wanted state or after 100 rounds (1.6 s of looper time); the final assert
     * fails the test if the state was never reached.
     */
    private static void animate(DrawerLayout drawer, boolean open) {
        for (int i = 0; i < 100 && drawer.isDrawerOpen(GravityCompat.START) != open; i++) {
            drawer.computeScroll();
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
        assertEquals(open, drawer.isDrawerOpen(GravityCompat.START));
    }

    /**
     * Builds MainActivity fully, opens the start drawer and steps it until open, so the profile
     * pane's views can be found.
     */
    private static MainActivity openDrawer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.open();
        animate(drawer, true);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int layoutId, String text) {
        ((TextInputLayout) activity.findViewById(layoutId)).getEditText().setText(text);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> user(String uid) {
        // The unchecked cast expects the Users node to be an object of child names to values.
        return (Map<String, Object>) TestSupport.snapshot("Users/" + uid).getValue();
    }

    /**
     * Depth-first search of the view tree for the first EditText, used to reach the password field
     * in the dialog without knowing its id; returns null when none exists.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void drawerShowsCachedProfileAndDismissCloses() {
        TestSupport.reset();
        String email = TestSupport.newEmail();
        // The drawer header and the profile pane must both show the cached name.
        TestSupport.signedInUser(email, "Ann Lee", "0");
        MainActivity activity = openDrawer();
        assertEquals("Ann Lee", text(activity, R.id.user_name));
        assertEquals("Ann Lee", text(activity, R.id.profile_name));
        assertEquals(email, text(activity, R.id.user_email));
        // The dismiss button must close the drawer; animate fails the test if it stays open.
        activity.findViewById(R.id.dismiss_button).performClick();
        animate(activity.findViewById(R.id.drawer_layout), false);
    }

    @Test
    public void editProfileSavesNamePictureAndEmail() throws Exception {
        TestSupport.reset();
        String uid = TestSupport.signedInUser(TestSupport.newEmail(), "Ann Lee", "0");
        MainActivity activity = openDrawer();
        activity.findViewById(R.id.edit_profile_button).performClick();
        TestSupport.idle();
        // The edit pane takes the profile pane's place in nav_view, so the same container id finds
        // it.
        ProfileEditFragment edit = (ProfileEditFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_view);

        // A name of only spaces counts as empty: the error is shown and the stored name is left as
        // it was.
        type(activity, R.id.name_field_layout, "  ");
        activity.findViewById(R.id.done_button).performClick();
        TestSupport.idle();
        assertEquals("Name is required", ((TextInputLayout) activity.findViewById(R.id.name_field_layout)).getError().toString());
        assertEquals("Ann Lee", user(uid).get("name"));

        // a picture that can't be uploaded gives Done back
        edit.onActivityResult(ProfileEditFragment.PICK_IMAGE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("gone.png"))));
        // The picked gone.png is never created, so its upload fails with the toast checked below.
        type(activity, R.id.name_field_layout, "Ann Lee");
        activity.findViewById(R.id.done_button).performClick();
        TestSupport.idle();
        assertTrue(activity.findViewById(R.id.done_button).isEnabled());
        assertEquals("Image upload failed", ShadowToast.getTextOfLatestToast());

        // A four-byte file is delivered straight through onActivityResult with the PICK_IMAGE
        // request code, skipping the picker.
        File png = File.createTempFile("pic", ".png");
        Files.write(png.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        edit.onActivityResult(ProfileEditFragment.PICK_IMAGE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        String email = TestSupport.newEmail();
        type(activity, R.id.name_field_layout, "Bo Ray");
        type(activity, R.id.email_field_layout, email);
        activity.findViewById(R.id.done_button).performClick();
        // Saving is complete once nav_view holds the profile pane again.
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.nav_view) instanceof ProfileFragment);

        Map<String, Object> saved = user(uid);
        assertEquals("Bo Ray", saved.get("name"));
        assertEquals(email, saved.get("email"));
        String image = (String) saved.get("profileImageUrl");
        // The stored URL is a file URI whose file holds the four bytes written, so the picture
        // itself was stored.
        assertTrue(image.startsWith("file:"));
        assertEquals(4, Files.size(new File(Uri.parse(image).getPath()).toPath()));
        assertEquals("Bo Ray", prefs().getString("USER_NAME", ""));
        assertEquals(email, prefs().getString("EMAIL", ""));
        assertEquals(image, prefs().getString("IMAGE_URL", ""));
        // The auth account's email changes too, not just the Users node and the cache.
        assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals("Bo Ray", text(activity, R.id.user_name));
    }

    @Test
    public void oldSignInAsksPasswordBeforeEmailChange() {
        TestSupport.reset();
        String uid = TestSupport.signedInUser(TestSupport.newEmail(), "Ann Lee", "0");
        MainActivity activity = openDrawer();
        activity.findViewById(R.id.edit_profile_button).performClick();
        TestSupport.idle();
        // Moving the clock six minutes ahead makes the sign-in old enough that the email change
        // first asks for the password.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        String email = TestSupport.newEmail();
        type(activity, R.id.email_field_layout, email);
        activity.findViewById(R.id.done_button).performClick();
        TestSupport.idle();

        // Before each attempt the dialog is showing and the stored email is unchanged; the wrong
        // password brings the dialog back, and the right one lets the change go through.
        for (String password : new String[]{"wrong1", "secret1"}) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertFalse(email.equals(user(uid).get("email")));
            editText(dialog.getWindow().getDecorView()).setText(password);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.idle();
        }
        // The latest dialog is the one shown after the wrong password, asking again.
        assertEquals("Invalid password. Please enter your password:", message(ShadowDialog.getLatestDialog()));
        assertEquals(email, user(uid).get("email"));
        assertEquals(email, prefs().getString("EMAIL", ""));
        // After the change the profile pane is back in nav_view.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.nav_view) instanceof ProfileFragment);
    }

    @Test
    public void profileListsFollowGroupsOnlyWhileShown() {
        TestSupport.reset();
        String uid = TestSupport.signedInUser(TestSupport.newEmail(), "Ann Lee", "0");
        MainActivity activity = openDrawer();
        // The profile pane is kept before the swap so its list can be checked while it is hidden.
        ProfileFragment profile = (ProfileFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_view);
        activity.findViewById(R.id.edit_profile_button).performClick();
        TestSupport.idle();
        ProfileEditFragment edit = (ProfileEditFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_view);
        // A group added while the edit pane is shown reaches only the edit pane's list; the hidden
        // profile pane stays at 0.
        addGroup(uid, "A");
        TestSupport.waitFor(() -> edit.groups.size() == 1);
        assertEquals(0, profile.groups.size());

        // After Done the profile pane is shown again and picks up both groups, while the edit pane
        // stays at 1 because it no longer follows changes.
        activity.findViewById(R.id.done_button).performClick();
        TestSupport.idle();
        addGroup(uid, "B");
        TestSupport.waitFor(() -> profile.groups.size() == 2);
        assertEquals(1, edit.groups.size());
    }

    /**
     * Creates a GroupDetails entry under a pushed key, storing that key as groupId, and pushes the
     * same key under the user's Groups node, which links the group to the user.
     */
    private static void addGroup(String uid, String name) {
        DatabaseReference details = FirebaseDatabase.getInstance().getReference("GroupDetails").push();
        details.setValue(Map.of("groupId", details.getKey(), "groupName", name, "isGroup", true));
        FirebaseDatabase.getInstance().getReference("Users").child(uid).child("Groups").push().setValue(details.getKey());
    }

    /**
     * Reads the text of the dialog's standard message view.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void logOutSignsOutClearsCacheAndOpensLogin() {
        TestSupport.reset();
        TestSupport.signedInUser(TestSupport.newEmail(), "Ann Lee", "1");
        MainActivity activity = openDrawer();
        // Logging out must sign out, empty the whole preferences cache, start LoginActivity and
        // finish MainActivity.
        activity.findViewById(R.id.log_out_button).performClick();
        TestSupport.idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
