/*
 * Sends the user on to another screen: the two buttons start SignInActivity and SignUpActivity.
 * This screen does not call finish, so it stays underneath in the back stack.
 */
package co.lorrodor.lorrodor.login;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import co.lorrodor.lorrodor.R;

/**
 * First screen of the app: choose to sign in or to create an account
 */
public class LoginActivity extends AppCompatActivity {

    AppCompatButton signInButton;
    AppCompatButton signUpButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        signInButton = findViewById(R.id.sign_in_button);
        signUpButton = findViewById(R.id.sign_up_button);

        signInButton.setOnClickListener(view -> startActivity(new Intent(this, SignInActivity.class)));
        signUpButton.setOnClickListener(view -> startActivity(new Intent(this, SignUpActivity.class)));
    }
}
