/*
 * Drives the sign-in, forgot-password, sign-up chooser and account-creation screens under
 * Robolectric by typing into their TextInputLayout fields, clicking buttons and then calling
 * TestSupport.idle() before checking results. Each test starts with TestSupport.reset() and makes
 * its own accounts with fresh addresses from TestSupport.newEmail(), so tests do not share
 * accounts. Outcomes are read from four places: the current FirebaseAuth user, nodes under Users
 * in the database, the default SharedPreferences cache and the next activity the screen started.
 * The helpers signIn, send and create fill a form and click its button, and user checks everything
 * a successful creation must leave behind.
 */
package co.lorrodor.lorrodor.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import co.lorrodor.lorrodor.MainActivity;
import co.lorrodor.lorrodor.R;
import co.lorrodor.lorrodor.TestSupport;

/** Jobs 2-7: sign in, forgot password, the sign-up chooser and account creation. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards; the picture files
     * handed to the creation screens are made here.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void signInCachesProfileAndOpensMain() {
        TestSupport.reset();
        String email = TestSupport.newEmail();
        String uid = TestSupport.signedInUser(email, "Ann Lee", "1");
        // The image URL is written straight into the Users node so the test can check that sign-in
        // copies it into IMAGE_URL.
        FirebaseDatabase.getInstance().getReference("Users").child(uid).child("profileImageUrl").setValue("file:///a.png");
        // Signing out and clearing the preferences means only the sign-in flow can set the current
        // user and fill the cache, so the assertions below prove sign-in did both.
        FirebaseAuth.getInstance().signOut();
        prefs().edit().clear().commit();

        // The test expects secret1 to be the password of the account that TestSupport.signedInUser
        // made, since it must succeed here.
        SignInActivity a = signIn(email, "secret1");
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals(MainActivity.class.getName(), next(a));
        // isFinishing being true means the screen finished itself after starting MainActivity.
        assertTrue(a.isFinishing());
        assertEquals(email, prefs().getString("EMAIL", null));
        assertEquals("Ann Lee", prefs().getString("USER_NAME", null));
        assertEquals("1", prefs().getString("ACCOUNT_TYPE", null));
        assertEquals("file:///a.png", prefs().getString("IMAGE_URL", null));
    }

    @Test
    public void signInErrorsShowIncorrectEmailOrPassword() {
        TestSupport.reset();
        String email = TestSupport.newEmail();
        TestSupport.signedInUser(email, "Ann Lee", "1");
        FirebaseAuth.getInstance().signOut();

        // Each pair is an email and a password: a wrong password, an empty password, an empty
        // email, and both fields only spaces. Every case must show the same generic message, leave
        // the button enabled for another try, start no activity and leave nobody signed in.
        for (String[] c : new String[][]{{email, "wrong12"}, {email, ""}, {"", "secret1"}, {"  ", "  "}}) {
            SignInActivity a = signIn(c[0], c[1]);
            TextView error = a.findViewById(R.id.login_error);
            assertEquals(View.VISIBLE, error.getVisibility());
            assertEquals("Incorrect email or password", error.getText().toString());
            assertTrue(a.findViewById(R.id.login_button).isEnabled());
            assertNull(shadowOf(a).getNextStartedActivity());
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
        }

        // an account without a Users node
        String bare = TestSupport.newEmail();
        // The account is made directly through FirebaseAuth, so it has credentials but no profile
        // data; idle runs before signOut so the creation has completed first.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(bare, "secret1");
        TestSupport.idle();
        FirebaseAuth.getInstance().signOut();
        SignInActivity a = signIn(bare, "secret1");
        // The credentials are correct, so this message comes from the profile load after sign-in,
        // shown in the same error view as a bad password.
        assertEquals("Could not load your profile", ((TextView) a.findViewById(R.id.login_error)).getText().toString());
        assertTrue(a.findViewById(R.id.login_button).isEnabled());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordSendsMailAndCloses() {
        TestSupport.reset();
        String email = TestSupport.newEmail();
        TestSupport.signedInUser(email, "Ann Lee", "1");
        FirebaseAuth.getInstance().signOut();

        // The forgot-password screen is reached through the sign-in screen's button, and the
        // Intent it started is reused to build the activity, so any extras it carries reach
        // ForgotPasswordActivity.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.forgot_password_button).performClick();
        Intent intent = shadowOf(signIn).getNextStartedActivity();
        assertEquals(ForgotPasswordActivity.class.getName(), intent.getComponent().getClassName());
        ForgotPasswordActivity a = Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup().get();
        send(a, email);
        // A toast confirms the send and the screen closes itself.
        assertEquals("Password reset email sent", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void forgotPasswordErrors() {
        TestSupport.reset();
        ForgotPasswordActivity a = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        // An empty address is refused before any send, with the error on the email layout.
        send(a, "");
        assertEquals("Email is required", error(a, R.id.email_field_layout));
        // An address from newEmail with no account behind it is refused after the send attempt, on
        // the same layout.
        send(a, TestSupport.newEmail());
        assertEquals("Could not send a reset email to this address", error(a, R.id.email_field_layout));
        // Neither failure closes the screen or shows a toast; Robolectric clears toasts between
        // tests, so a null latest toast means none was shown here.
        assertFalse(a.isFinishing());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void signUpChooserOpensEachCreationScreen() {
        TestSupport.reset();
        SignUpActivity a = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        TestSupport.idle();
        // next(a) consumes the recorded start, so each check sees only the activity started by the
        // click just before it.
        a.findViewById(R.id.leader_button).performClick();
        assertEquals(CreateLeaderActivity.class.getName(), next(a));
        a.findViewById(R.id.student_button).performClick();
        assertEquals(CreateStudentActivity.class.getName(), next(a));
        // The admin item as the toolbar's menu holds it.
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // The item is passed to onOptionsItemSelected directly, which must return true to report
        // that it handled it.
        assertTrue(a.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.create_admin)));
        assertEquals(CreateAdminActivity.class.getName(), next(a));
    }

    @Test
    public void createLeaderWithPictureStoresUserAndOpensMain() throws Exception {
        TestSupport.reset();
        File picture = temp.newFile("pick.png");
        // The stored copy must later match these eleven bytes exactly.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
        Files.write(picture.toPath(), bytes);
        String email = TestSupport.newEmail();

        CreateLeaderActivity a = Robolectric.buildActivity(CreateLeaderActivity.class).setup().get();
        // The photo button starts a picker; receiveResult answers that exact Intent with RESULT_OK
        // and a file URI, as if the user had chosen the temporary file.
        a.findViewById(R.id.photo_button).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        create(a, "First", "Last", email, "secret1", null);

        // Type "1" is what a leader account is expected to store.
        DataSnapshot user = user(a, email, "1");
        assertEquals("First Last", user.child("name").getValue(String.class));
        String url = user.child("profileImageUrl").getValue(String.class);
        // The URL must point at a different file from the picked one that holds the same bytes, so
        // the picture was copied rather than referenced in place.
        File stored = new File(Uri.parse(url).getPath());
        assertFalse(stored.equals(picture));
        assertArrayEquals(bytes, Files.readAllBytes(stored.toPath()));
        assertEquals(url, prefs().getString("IMAGE_URL", null));
        assertEquals("First Last", prefs().getString("USER_NAME", null));
        assertEquals(email, prefs().getString("EMAIL", null));
    }

    @Test
    public void createStudentStoresTypeZero() {
        TestSupport.reset();
        String email = TestSupport.newEmail();
        CreateStudentActivity a = Robolectric.buildActivity(CreateStudentActivity.class).setup().get();
        create(a, "Sam", "Doe", email, "secret1", null);
        // A student made without a picture stores type "0" and an empty string, not a missing
        // value, for profileImageUrl.
        assertEquals("", user(a, email, "0").child("profileImageUrl").getValue(String.class));
    }

    @Test
    public void createAccountFieldErrors() {
        TestSupport.reset();
        String used = TestSupport.newEmail();
        // An account is created under this address and then signed out, so registering the same
        // address later must fail.
        TestSupport.signedInUser(used, "Ann Lee", "1");
        FirebaseAuth.getInstance().signOut();

        CreateLeaderActivity a = Robolectric.buildActivity(CreateLeaderActivity.class).setup().get();
        // A three-character password must be refused with the weak-password message on the
        // password layout.
        create(a, "First", "Last", TestSupport.newEmail(), "abc", null);
        assertEquals("Password is too weak", error(a, R.id.password_field_layout));
        a = Robolectric.buildActivity(CreateLeaderActivity.class).setup().get();
        create(a, "First", "Last", used, "secret1", null);
        assertEquals("Email address is invalid or already taken", error(a, R.id.email_field_layout));
        // After the refused address nobody is signed in, no screen was started and the button is
        // enabled again.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.findViewById(R.id.create_account_button).isEnabled());

        // fields of only spaces count as empty
        for (Class<? extends Activity> type : List.of(CreateLeaderActivity.class, CreateAdminActivity.class)) {
            Activity blank = Robolectric.buildActivity(type).setup().get();
            // Only the admin screen is given a value for the code field; create skips that field
            // when code is null.
            create(blank, " ", " ", " ", " ", type == CreateAdminActivity.class ? " " : null);
            assertEquals("First Name is required", error(blank, R.id.first_name_field_layout));
            assertEquals("Email is required", error(blank, R.id.email_field_layout));
            assertEquals("Password is required", error(blank, R.id.password_field_layout));
            assertTrue(blank.findViewById(R.id.create_account_button).isEnabled());
        }
    }

    @Test
    public void createAccountAgainAfterFailedUploadUsesTheNewAccount() throws Exception {
        TestSupport.reset();
        // The admin code is stored before the loop so the admin pass can be checked against it.
        FirebaseDatabase.getInstance().getReference("AdminCode").setValue("code123");
        File picture = temp.newFile("pick.png");
        for (Class<? extends Activity> type : List.of(CreateLeaderActivity.class, CreateAdminActivity.class)) {
            String code = type == CreateAdminActivity.class ? "code123" : null;
            String email = TestSupport.newEmail();
            Activity a = Robolectric.buildActivity(type).setup().get();
            a.findViewById(R.id.photo_button).performClick();
            Intent pick = shadowOf(a).getNextStartedActivity();
            // gone.png is never created in the folder, so using this picked file fails; the
            // creation must then leave the button enabled and start nothing.
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(temp.getRoot(), "gone.png"))));
            create(a, "First", "Last", email, "secret1", code);
            assertTrue(a.findViewById(R.id.create_account_button).isEnabled());
            assertNull(shadowOf(a).getNextStartedActivity());

            // A real file is picked next and the button is clicked without retyping, so the fields
            // still hold the first attempt's values and the same email.
            a.findViewById(R.id.photo_button).performClick();
            pick = shadowOf(a).getNextStartedActivity();
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            a.findViewById(R.id.create_account_button).performClick();
            TestSupport.idle();
            // The retry must end with a signed-in account that has the typed email, type "1" for a
            // leader or "2" for an admin, and a Users node, although the failed attempt used the
            // same address.
            user(a, email, code == null ? "1" : "2");
            // Signing out keeps the next loop pass from starting with this account signed in.
            FirebaseAuth.getInstance().signOut();
        }
    }

    @Test
    public void createAdminWithDatabaseCode() {
        TestSupport.reset();
        // The typed code equals the value stored at AdminCode, so the account is created with type
        // "2".
        FirebaseDatabase.getInstance().getReference("AdminCode").setValue("code123");
        String email = TestSupport.newEmail();
        CreateAdminActivity a = Robolectric.buildActivity(CreateAdminActivity.class).setup().get();
        create(a, "Ada", "Admin", email, "secret1", "code123");
        user(a, email, "2");
    }

    @Test
    public void createAdminWrongCodeIsRefused() {
        TestSupport.reset();
        CreateAdminActivity a = Robolectric.buildActivity(CreateAdminActivity.class).setup().get();
        // First with no AdminCode node at all, then with a stored code that differs from the typed
        // one; both must give the same error on the layout that takes the code.
        create(a, "Ada", "Admin", TestSupport.newEmail(), "secret1", "code123");
        assertEquals("Admin code is invalid", error(a, R.id.group_name_field_layout));
        FirebaseDatabase.getInstance().getReference("AdminCode").setValue("code123");
        a = Robolectric.buildActivity(CreateAdminActivity.class).setup().get();
        create(a, "Ada", "Admin", TestSupport.newEmail(), "secret1", "nope");
        assertEquals("Admin code is invalid", error(a, R.id.group_name_field_layout));
        // Neither refused attempt may leave a signed-in user or start a screen.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * Builds a fresh sign-in screen, fills both fields, clicks the button and runs pending work,
     * so callers can assert the outcome at once.
     */
    private static SignInActivity signIn(String email, String password) {
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(a, R.id.email_field_layout, email);
        type(a, R.id.password_field_layout, password);
        a.findViewById(R.id.login_button).performClick();
        TestSupport.idle();
        return a;
    }

    /**
     * Fills the email field of the forgot-password screen, clicks send and runs pending work.
     */
    private static void send(ForgotPasswordActivity a, String email) {
        type(a, R.id.email_field_layout, email);
        a.findViewById(R.id.send_button).performClick();
        TestSupport.idle();
    }

    /**
     * Fills the form shared by the leader, student and admin screens; code goes into the
     * group_name layout only when non-null, so callers pass null for screens that do not take one.
     */
    private static void create(Activity a, String first, String last, String email, String password, String code) {
        type(a, R.id.first_name_field_layout, first);
        type(a, R.id.last_name_field_layout, last);
        type(a, R.id.email_field_layout, email);
        type(a, R.id.password_field_layout, password);
        if (code != null) {
            type(a, R.id.group_name_field_layout, code);
        }
        a.findViewById(R.id.create_account_button).performClick();
        TestSupport.idle();
    }

    /** The new account's Users node, checked for email and type, with its cache and MainActivity. */
    private static DataSnapshot user(Activity a, String email, String type) {
        assertEquals(MainActivity.class.getName(), next(a));
        assertTrue(a.isFinishing());
        assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        // The Users node is looked up by the current user's uid, so the new account must also be
        // the signed-in user.
        DataSnapshot user = TestSupport.snapshot("Users/" + FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals(email, user.child("email").getValue(String.class));
        assertEquals(type, user.child("accountType").getValue(String.class));
        // The type must also be cached in the preferences under ACCOUNT_TYPE.
        assertEquals(type, prefs().getString("ACCOUNT_TYPE", null));
        return user;
    }

    /**
     * Sets text through the EditText held by the TextInputLayout; a layout holding none gives a
     * NullPointerException.
     */
    private static void type(Activity a, int layout, String text) {
        ((TextInputLayout) a.findViewById(layout)).getEditText().setText(text);
    }

    /**
     * Returns the layout's error as a String, or null when no error is set.
     */
    private static String error(Activity a, int layout) {
        CharSequence error = ((TextInputLayout) a.findViewById(layout)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Pops the next started activity that Robolectric recorded and returns its class name, or null
     * if none; each call consumes one entry.
     */
    private static String next(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * The default SharedPreferences of the test application, where the screens cache EMAIL,
     * USER_NAME, ACCOUNT_TYPE and IMAGE_URL.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
