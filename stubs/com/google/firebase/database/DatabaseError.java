// Local stand-in for the Firebase Realtime Database service: the local tree never cancels, so
// this is only a type.
package com.google.firebase.database;

public class DatabaseError {
}
