/*
 * Signs a user in with email and password through Firebase Authentication. It then reads that
 * user's node under Users in the Realtime Database and, if the node exists, caches its email,
 * name, account type and image URL in default shared preferences before opening MainActivity and
 * finishing. loginClick checks the fields, disables the sign-in button and starts the auth call;
 * its callback leads to login, whose single read leads to loginNavigation. Each failure path goes
 * through showError, which re-enables the button and shows the message in loginError; a focus
 * change on either field hides that message again.
 */
package co.lorrodor.lorrodor.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import co.lorrodor.lorrodor.MainActivity;
import co.lorrodor.lorrodor.R;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * This activity is for logging into the application
 */
public class SignInActivity extends AppCompatActivity {
    /**
     * Log tag shared by the Log calls below.
     */
    static String TAG = "SIGN-IN";
    TextInputLayout emailLayout;
    TextInputLayout passwordLayout;
    TextView loginError;
    AppCompatButton signInButton;
    AppCompatButton forgotPasswordButton;

    /**
     * Assigned in onCreate; the auth callback and login both read its current user.
     */
    private FirebaseAuth mAuth;
    /**
     * Points at the Users node; login reads the child named by the signed-in user's uid.
     */
    DatabaseReference ref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        // Set the action bar with a back arrow
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the up arrow and empty title are set only when a
        // bar exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setTitle("");
        }

        mAuth = FirebaseAuth.getInstance();
        ref = FirebaseDatabase.getInstance().getReference("Users");

        emailLayout = findViewById(R.id.email_field_layout);
        if (emailLayout.getEditText() != null) {
            emailLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // loginError is assigned further down in onCreate, but this listener runs only
                    // on a later focus change, gained or lost, so by then it is set.
                    loginError.setVisibility(View.INVISIBLE);
                }
            });
        }
        passwordLayout = findViewById(R.id.password_field_layout);
        if (passwordLayout.getEditText() != null) {
            passwordLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    loginError.setVisibility(View.INVISIBLE);
                }
            });
        }
        loginError = findViewById(R.id.login_error);

        signInButton = findViewById(R.id.login_button);
        signInButton.setOnClickListener(view -> loginClick());
        forgotPasswordButton = findViewById(R.id.forgot_password_button);
        forgotPasswordButton.setOnClickListener(view -> forgotClick());

    }

    /**
     * Handles the forgot password action
     */
    void forgotClick() {
        startActivity(new Intent(this, ForgotPasswordActivity.class));
    }

    /**
     * Handles the login action
     */
    void loginClick() {
        // When a field holds focus, clearing it fires the focus listeners above, which hide any
        // earlier error before this attempt.
        clearAllFocus();

        // Check the supplied credentials
        String email = "";
        String password = "";
        if (emailLayout.getEditText() != null) {
            email = emailLayout.getEditText().getText().toString().trim();
        }
        if (passwordLayout.getEditText() != null) {
            // The password is trimmed too, so leading or trailing spaces are not sent to Firebase.
            password = passwordLayout.getEditText().getText().toString().trim();
        }
        // Emptiness is checked on the trimmed text, so a field of only spaces counts as empty.
        boolean emailEmpty = isFieldEmpty(emailLayout);
        boolean passwordEmpty = isFieldEmpty(passwordLayout);
        if (emailEmpty || passwordEmpty) {
            showError("Incorrect email or password");
            // Returning here sends no request; the button was never disabled, and showError
            // enables it anyway.
            return;
        }

        // Disabled while the request runs so it cannot be sent twice; showError turns it back on,
        // and a full success leaves the screen.
        signInButton.setEnabled(false);
        // Passing the activity scopes the listener to it, so the callback is dropped if the
        // activity stops before the task completes.
        mAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                // login in the user and navigating to the main activity
                if (task.isSuccessful()) {
                    if (mAuth.getCurrentUser() != null)
                        login();
                } else {
                    try {
                        // Rethrowing the task's exception routes every failure type to the same
                        // catch, so the user sees one generic message whatever went wrong.
                        throw task.getException();
                    } catch (Exception e) {
                        showError("Incorrect email or password");
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * If login was successful, get user data from DB
     */
    void login() {
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null) {
            String uid = currentUser.getUid();
            // Reads Users/<uid> once; a single-value listener is removed after it fires.
            ref.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // With no profile node, or when the read is cancelled, the error is shown and the
                    // button enabled again; the screen does not move on.
                    if (snapshot.exists()) {
                        // Navigate to the home page
                        loginNavigation(snapshot);
                    } else {
                        Log.d(TAG, "Error getting result");
                        showError("Could not load your profile");
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    showError("Could not load your profile");
                }
            });
        } else {
            Log.d(TAG, "Invalid user for login");
        }
    }

    /**
     * Navigates to the home page and sets up preferences
     *
     * @param snapshot Firebase DataSnapshot
     */
    void loginNavigation(DataSnapshot snapshot) {
        // getValue returns null for a missing child, and putString with null removes that key, so
        // an absent field clears any value left from an earlier login.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("EMAIL", snapshot.child("email").getValue(String.class));
        editor.putString("USER_NAME", snapshot.child("name").getValue(String.class));
        editor.putString("ACCOUNT_TYPE", snapshot.child("accountType").getValue(String.class));
        editor.putString("IMAGE_URL", snapshot.child("profileImageUrl").getValue(String.class));
        // apply writes to disk in the background; the in-memory values are already visible to
        // MainActivity started next.
        editor.apply();

        startActivity(new Intent(this, MainActivity.class));
        // Finishing takes sign-in off the back stack, so back from MainActivity does not return
        // here.
        finish();
    }

    /**
     * Clears the focus from the input fields
     */
    void clearAllFocus() {
        clearLayoutFocus(emailLayout);
        clearLayoutFocus(passwordLayout);
    }

    void clearLayoutFocus(TextInputLayout textInputLayout) {
        if (textInputLayout.getEditText() != null) {
            textInputLayout.getEditText().clearFocus();
        }
    }

    /**
     * Adds the error message to the layout
     *
     * @param errorMessage Message string
     */
    void showError(String errorMessage) {
        // Every error path passes through here, which is what re-enables the button disabled in
        // loginClick.
        signInButton.setEnabled(true);
        loginError.setText(errorMessage);
        loginError.setVisibility(View.VISIBLE);
    }

    /**
     * Is the EditText of the textInputLayout empty
     *
     * @param textInputLayout TextInputLayout to check
     * @return true if the field is empty
     */
    boolean isFieldEmpty(TextInputLayout textInputLayout) {
        EditText editText = textInputLayout.getEditText();
        if (editText != null) {
            return editText.getText().toString().trim().isEmpty();
        }
        // A layout without an EditText counts as empty, which blocks sign-in.
        return true;
    }
}
