// Local stand-in for the Firebase Authentication service: the base of its failures.
package com.google.firebase.auth;

public class FirebaseAuthException extends RuntimeException {
    public FirebaseAuthException(String message) {
        super(message);
    }
}
