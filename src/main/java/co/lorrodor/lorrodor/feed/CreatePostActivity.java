/*
 * Lets the signed-in user write one post and saves it as a new child under Posts. onCreate wires
 * the post button to createPost. createPost checks the text, disables the button while the write
 * is pending and closes the screen only when the write succeeds. On failure the button is enabled
 * again so the user can retry.
 */
package co.lorrodor.lorrodor.feed;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import co.lorrodor.lorrodor.R;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

/**
 * Screen for writing a post to the feed; the post is stored under Posts like a group message.
 */
public class CreatePostActivity extends AppCompatActivity {

    AppCompatButton postButton;
    TextInputLayout postLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_post);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        postButton = findViewById(R.id.post_button);
        postLayout = findViewById(R.id.post_field_layout);

        postButton.setOnClickListener(v -> createPost());
    }

    void createPost() {
        // Surrounding whitespace is trimmed, so input made only of spaces counts as empty and is
        // rejected below.
        String content = postLayout.getEditText().getText().toString().trim();
        if (content.equals("")) {
            postLayout.setError("Post is required");
            return;
        }
        // Disabled before the write so repeated taps cannot push the same post twice; it stays off
        // until the write completes.
        postButton.setEnabled(false);

        Map<String, Object> postData = new Hashtable<>();
        // A random id stored inside the post, separate from the push key that becomes the child's
        // key.
        postData.put("id", UUID.randomUUID().toString());
        postData.put("senderId", FirebaseAuth.getInstance().getCurrentUser().getUid());
        // The sender name comes from the locally saved USER_NAME preference, with an empty string
        // when none is saved, not from the database.
        postData.put("senderName", PreferenceManager.getDefaultSharedPreferences(this).getString("USER_NAME", ""));
        // Milliseconds since the epoch, taken from the device clock.
        postData.put("created", System.currentTimeMillis());
        postData.put("content", content);

        // push() creates a chronologically ordered key, and FeedFragment relies on that order to
        // list posts newest first.
        FirebaseDatabase.getInstance().getReference("Posts").push().setValue(postData)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        finish();
                    } else {
                        postButton.setEnabled(true);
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
