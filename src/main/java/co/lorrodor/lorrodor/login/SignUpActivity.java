/*
 * Lets a new user pick the kind of account to create: one button opens CreateLeaderActivity, the
 * other CreateStudentActivity, and an admin options menu item opens CreateAdminActivity. The
 * toolbar serves as the action bar with an up arrow.
 */
package co.lorrodor.lorrodor.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import co.lorrodor.lorrodor.R;

/**
 * This is the first activity for creating an account
 */
public class SignUpActivity extends AppCompatActivity {

    AppCompatButton mLeaderButton;
    AppCompatButton mStudentButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        // Set the action bar with a back arrow
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The up arrow is enabled only when an action bar was set.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mLeaderButton = findViewById(R.id.leader_button);
        mStudentButton = findViewById(R.id.student_button);

        // Set action listeners on the buttons
        mLeaderButton.setOnClickListener(view -> {
            leaderClick();
        });
        mStudentButton.setOnClickListener(view -> {
            studentClick();
        });

    }

    /**
     * Leader account button click
     */
    void leaderClick() {
        // This activity is not finished, so back from the creation screen returns here.
        startActivity(new Intent(this, CreateLeaderActivity.class));
    }

    /**
     * Student account button click
     */
    void studentClick() {
        startActivity(new Intent(this, CreateStudentActivity.class));
    }

    //region Admin
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated admin menu show.
        getMenuInflater().inflate(R.menu.admin_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the create_admin item is handled here; returning true marks it consumed.
        if (id == R.id.create_admin) {
            startActivity(new Intent(this, CreateAdminActivity.class));
            return true;
        }
        // Other items, such as the up arrow, go to the superclass.
        return super.onOptionsItemSelected(item);
    }
    //endregion
}
