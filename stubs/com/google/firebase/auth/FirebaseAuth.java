// Local stand-in for the Firebase Authentication service: accounts are kept in memory and
// results are posted to the main looper.
package com.google.firebase.auth;

import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.firebase.MainLooperTasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    // Accounts by email.
    final Map<String, FirebaseUser> users = new HashMap<>();
    /**
     * The signed-in user is held only in memory here, so a fresh process starts signed out, unlike
     * the real client, which keeps the signed-in user across app restarts.
     */
    FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        checkNotEmpty(email, password);
        if (malformed(email)) {
            return MainLooperTasks.result(null, new FirebaseAuthInvalidCredentialsException("The email address is badly formatted."));
        }
        if (password.length() < 6) {
            return MainLooperTasks.result(null, new FirebaseAuthWeakPasswordException("The password must be 6 characters long or more."));
        }
        if (users.containsKey(email)) {
            return MainLooperTasks.result(null, new FirebaseAuthUserCollisionException("The email address is already in use by another account."));
        }
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email, password);
        users.put(email, user);
        return signIn(user);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        checkNotEmpty(email, password);
        FirebaseUser user = users.get(email);
        if (user == null) return MainLooperTasks.result(null, new FirebaseAuthException("There is no user with this email."));
        if (!user.password.equals(password)) {
            return MainLooperTasks.result(null, new FirebaseAuthInvalidCredentialsException("The password is invalid."));
        }
        return signIn(user);
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    // No mail is sent; only the answer for a known or unknown email is given.
    public Task<Void> sendPasswordResetEmail(String email) {
        return MainLooperTasks.result(null, users.containsKey(email) ? null : new FirebaseAuthException("There is no user with this email."));
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        user.signedInAt = SystemClock.elapsedRealtime();
        // The current user is set before the returned task completes, so getCurrentUser already
        // gives it when this call returns; the real client sets it only once sign-in succeeds.
        currentUser = user;
        return MainLooperTasks.result(new AuthResult() {
        }, null);
    }

    // As with the service's own client, an empty email or password is refused with an exception.
    private static void checkNotEmpty(String email, String password) {
        if (email.isEmpty() || password.isEmpty()) throw new IllegalArgumentException("Given String is empty or null");
    }

    static boolean malformed(String email) {
        return !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }
}
