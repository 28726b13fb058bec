/*
 * Collects an email address and asks Firebase Authentication to send a password reset message to
 * it. sendClick checks the field, clears any earlier error and sends the request. On success it
 * shows a toast and closes the screen; on failure the screen stays open with an error on the
 * field.
 */
package co.lorrodor.lorrodor.login;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import co.lorrodor.lorrodor.R;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Sends a password reset email to the address entered
 */
public class ForgotPasswordActivity extends AppCompatActivity {

    TextInputLayout emailLayout;
    AppCompatButton sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        // Set the action bar with a back arrow
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        emailLayout = findViewById(R.id.email_field_layout);
        sendButton = findViewById(R.id.send_button);
        sendButton.setOnClickListener(view -> sendClick());
    }

    /**
     * Sends the reset email, closing the screen once it is sent
     */
    void sendClick() {
        // Starts empty so that a missing EditText falls through to the required-field error below.
        String email = "";
        if (emailLayout.getEditText() != null) {
            email = emailLayout.getEditText().getText().toString().trim();
        }
        if (email.isEmpty()) {
            emailLayout.setError("Email is required");
            return;
        }
        // Clears an error left by an earlier attempt before the new request starts.
        emailLayout.setError(null);

        // Task listeners added without an executor run on the main thread, so the toast and field
        // error can be set directly here.
        FirebaseAuth.getInstance().sendPasswordResetEmail(email).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Toast.makeText(this, "Password reset email sent", Toast.LENGTH_LONG).show();
                finish();
            } else {
                // Every failure, whatever its cause, shows this same message.
                emailLayout.setError("Could not send a reset email to this address");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow, enabled in onCreate, acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
