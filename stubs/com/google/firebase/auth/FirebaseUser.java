// Local stand-in for the Firebase Authentication service: an in-memory account.
package com.google.firebase.auth;

import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.firebase.MainLooperTasks;

public class FirebaseUser {
    private final String uid;
    private String email;
    final String password;
    private String displayName;
    // SystemClock.elapsedRealtime() of the last sign-in or reauthentication.
    long signedInAt;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        displayName = request.displayName;
        return MainLooperTasks.result(null, null);
    }

    public Task<Void> updateEmail(String email) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        Exception error = staleSignIn();
        if (error == null && FirebaseAuth.malformed(email)) {
            error = new FirebaseAuthInvalidCredentialsException("The email address is badly formatted.");
        } else if (error == null && auth.users.containsKey(email)) {
            error = new FirebaseAuthUserCollisionException("The email address is already in use by another account.");
        }
        if (error == null) {
            auth.users.remove(this.email);
            this.email = email;
            auth.users.put(email, this);
        }
        return MainLooperTasks.result(null, error);
    }

    // Removes the account and signs it out.
    public Task<Void> delete() {
        Exception error = staleSignIn();
        if (error == null) {
            FirebaseAuth auth = FirebaseAuth.getInstance();
            auth.users.remove(email);
            if (auth.currentUser == this) auth.currentUser = null;
        }
        return MainLooperTasks.result(null, error);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        // A credential for another email is refused as a wrong password here, whereas the real
        // client reports the user mismatch with FirebaseAuthInvalidUserException.
        if (!credential.email.equals(email) || !credential.password.equals(password)) {
            return MainLooperTasks.result(null, new FirebaseAuthInvalidCredentialsException("The password is invalid."));
        }
        signedInAt = SystemClock.elapsedRealtime();
        return MainLooperTasks.result(null, null);
    }

    // Sensitive changes need a sign-in from the last 5 minutes.
    private Exception staleSignIn() {
        if (SystemClock.elapsedRealtime() - signedInAt <= 5 * 60 * 1000) return null;
        return new FirebaseAuthRecentLoginRequiredException("This operation requires a recent sign-in.");
    }
}
