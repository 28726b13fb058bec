package co.lorrodor.lorrodor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: a clean start, waiting for async results, a stored user. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Empties the database, signs out and clears the cached profile, through the app's own APIs. */
    public static void reset() {
        FirebaseDatabase.getInstance().getReference().removeValue();
        FirebaseAuth.getInstance().signOut();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; the app's AsyncTasks work on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached");
    }

    /** A fresh unique email, since accounts of the Auth stand-in outlive a test. */
    public static String newEmail() {
        return UUID.randomUUID().toString().substring(0, 8) + "@mail.com";
    }

    /**
     * Creates an account, signs it in and stores its Users node and cached profile the way sign-up
     * does. Returns the uid.
     */
    public static String signedInUser(String email, String name, String accountType) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<String, Object> user = new HashMap<>();
        user.put("name", name);
        user.put("email", email);
        user.put("profileImageUrl", "");
        user.put("accountType", accountType);
        FirebaseDatabase.getInstance().getReference("Users").child(uid).setValue(user);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("USER_NAME", name).putString("EMAIL", email).putString("ACCOUNT_TYPE", accountType)
                .putString("IMAGE_URL", "").commit();
        idle();
        return uid;
    }

    /** What the database holds at the path, read once through the app's own API. */
    public static DataSnapshot snapshot(String path) {
        DataSnapshot[] out = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return out[0];
    }
}
