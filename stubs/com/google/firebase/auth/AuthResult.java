// Local stand-in for the Firebase Authentication service: the result of a sign-in.
package com.google.firebase.auth;

public interface AuthResult {
}
