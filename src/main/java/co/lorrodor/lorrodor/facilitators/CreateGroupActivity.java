/*
 * Lets a signed-in user create a named group and join it. A tap on the create button trims the
 * typed name, rejects an empty one, then queries GroupDetails for an entry with the same
 * groupName. Only when none exists does it write, in order, a welcome message under
 * GroupMessages/<groupId>, the group's details under GroupDetails/<groupId>, and the group id
 * under the user's Users/<uid>/Groups list. It finishes the screen after the last write succeeds.
 * The button stays disabled from the tap until the flow fails or finishes, and each failure in the
 * lookup or the writes enables it again.
 */
package co.lorrodor.lorrodor.facilitators;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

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
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

public class CreateGroupActivity extends AppCompatActivity {

    /**
     * Log tag for the write failures in createNewGroup.
     */
    private static final String TAG = "CREATE_GROUP";

    /**
     * Body of the first message in each new group; createNewGroup also stores the same message as
     * the group's recentMessage.
     */
    String defaultMessage = "Hey there! Welcome to your Groups Page. " +
            "This is where you can see what groups you are in and send messages to other Group Members. " +
            "Give it a try, say hello!";

    AppCompatButton createButton;
    TextInputLayout groupNameLayout;
    /**
     * groupName is set on each tap from the trimmed field text; userId is the signed-in user's
     * uid, read once in onCreate.
     */
    String groupName, userId;
    /**
     * Reset to false before each lookup and set true only when the name query returns nothing.
     */
    Boolean uniqueName;

    private FirebaseDatabase db;
    private DatabaseReference userReference, groupDetailsReference, groupMessagesReference;

    FirebaseAuth auth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_group);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() != null) {
            userId = auth.getCurrentUser().getUid();
        }

        db = FirebaseDatabase.getInstance();
        // The user's own Groups list; the new group's id is pushed here as the last step, so the
        // group appears in this user's list.
        userReference = db.getReference().child("Users").child(userId).child("Groups");
        groupDetailsReference = db.getReference().child("GroupDetails");
        groupMessagesReference = db.getReference().child("GroupMessages");

        createButton = findViewById(R.id.create_group_button);

        groupNameLayout = findViewById(R.id.name_field_layout);
        // An empty name shows this message when the field loses focus; emptyFieldCheck uses the
        // same text on submit.
        setupLayoutFocusError(groupNameLayout, "Group Name is required");

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createGroup();
            }
        });
    }

    /**
     * Validates the name and checks that it is unique before any write. Disabling the button first
     * keeps a second tap from starting a parallel lookup and write. Example: " Book Club " becomes
     * "Book Club", which is queried with equalTo, so only a stored name that matches exactly
     * blocks it.
     */
    void createGroup() {
        // Clearing focus runs the focus listener, so an empty field also gets its error on this
        // tap.
        clearLayoutFocus(groupNameLayout);
        createButton.setEnabled(false);

        if (groupNameLayout.getEditText() != null) {
            // Left unchanged if the layout has no EditText; emptyFieldCheck then reports the field
            // as empty and returns before the name is used.
            groupName = groupNameLayout.getEditText().getText().toString().trim();
        }

        if (emptyFieldCheck()) {
            createButton.setEnabled(true);
            return;
        }

        uniqueName = false;

        // Single read that matches GroupDetails children whose groupName equals the trimmed name;
        // a null snapshot value means no child matched.
        groupDetailsReference.orderByChild("groupName").equalTo(groupName)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.getValue() == null) {
                            uniqueName = true;
                        }

                        if (uniqueName) {
                            createNewGroup();
                        }
                        else {
                            showError(groupNameLayout, "Group Name is already taken");
                            createButton.setEnabled(true);
                        }
                    }

                    // A failed lookup enables the button again for another attempt.
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        createButton.setEnabled(true);
                    }
                });
    }

    /**
     * Writes the group in three chained steps, each started only from the previous step's success
     * callback: message, then details, then membership. The welcome message is sent as BOT with
     * the group's name as the sender, and the same map becomes recentMessage in the details.
     */
    void createNewGroup() {
        Map<String, Object> messageData = new Hashtable<>();
        // Random UUID as the message's own id, separate from the push key it is stored under.
        messageData.put("id", UUID.randomUUID().toString());
        messageData.put("senderId", "BOT");
        messageData.put("senderName", groupName);
        // Creation time in milliseconds since the epoch.
        messageData.put("created", System.currentTimeMillis());
        messageData.put("content", defaultMessage);

        // push() makes a new unique key on the client without a round trip to the database; that
        // key becomes the group id for all three writes.
        String groupId = groupDetailsReference.push().getKey();

        if (groupId != null) {
            groupMessagesReference.child(groupId).push().setValue(messageData)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // A failed message write stops here, so no details name a missing
                            // message.
                            if (!task.isSuccessful()) {
                                Log.w(TAG, task.getException());
                                createButton.setEnabled(true);
                                return;
                            }
                            Map<String, Object> data = new Hashtable<>();
                            data.put("groupId", groupId);
                            data.put("groupName", groupName);
                            data.put("isGroup", true);
                            data.put("recentMessage", messageData);
                            Map<String, Object> users = new Hashtable<>();
                            // The creator is the only member at first, stored as a uid-to-true
                            // map.
                            users.put(userId, true);
                            data.put("users", users);

                            // setValue replaces whatever is at GroupDetails/<groupId>; the key was
                            // just pushed, so nothing else is stored there.
                            groupDetailsReference.child(groupId).setValue(data)
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if (task.isSuccessful()) {
                                                // join created group
                                                userReference.push().setValue(groupId)
                                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                if (task.isSuccessful()) {
                                                                    // Reached only after all three writes succeed;
                                                                    // finishing returns to the screen that opened this
                                                                    // one.
                                                                    finish();
                                                                }
                                                                else {
                                                                    Log.w(TAG, task.getException());
                                                                    createButton.setEnabled(true);
                                                                }
                                                            }
                                                        });
                                            }
                                            else {
                                                Log.w(TAG, task.getException());
                                                createButton.setEnabled(true);
                                            }
                                        }
                                    });
                        }
                    });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens MainActivity; FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing
     * MainActivity in the task, so that instance is shown.
     */
    void segueToMain() {
        Intent openMainActivity = new Intent(this, MainActivity.class);
        openMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(openMainActivity);
    }

    void clearLayoutFocus(TextInputLayout layout) {
        if (layout.getEditText() != null) {
            layout.getEditText().clearFocus();
        }
    }

    /**
     * Returns true and shows the required-field error when the name field is empty after trimming.
     */
    boolean emptyFieldCheck() {
        boolean empty = false;

        if (isFieldEmpty(groupNameLayout)) {
            showError(groupNameLayout, "Group Name is required");
            empty = true;
        }

        return empty;
    }

    void showError(TextInputLayout layout, String error) {
        layout.setError(error);
    }

    boolean isFieldEmpty(TextInputLayout layout) {
        if (layout.getEditText() != null) {
            // Trimmed like in createGroup, so " " is empty here too.
            return layout.getEditText().getText().toString().trim().equals("");
        }
        else {
            return true;
        }
    }

    /**
     * Gaining focus clears the error, and losing focus shows it when the text is exactly empty.
     * This check does not trim, so a field that holds only spaces shows no error until
     * emptyFieldCheck runs on submit.
     */
    void setupLayoutFocusError(final TextInputLayout layout, final String error) {
        if (layout.getEditText() != null) {
            layout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        // An empty string hides the error that is shown.
                        layout.setError("");
                    }
                    else {
                        if (layout.getEditText().getText().toString().equals("")) {
                            layout.setError(error);
                        }
                    }
                }
            });
        }
    }

}
