/*
 * Adds the signed-in user to a group found by its exact name. joinGroup checks the name, disables
 * the button and queries GroupDetails for a matching groupName. When a match is found, it marks
 * the user in that group's users and calls addGroupToUser, which pushes the group id into the
 * user's Groups unless a link to it already exists. The screen closes once the link exists; an
 * unknown name shows an error and enables the button again.
 */
package co.lorrodor.lorrodor.group;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import co.lorrodor.lorrodor.R;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Screen for joining a group by its name: the user is added to the group's users and the group id
 * to the user's Groups.
 */
public class JoinGroupActivity extends AppCompatActivity {

    AppCompatButton joinButton;
    TextInputLayout groupNameLayout;
    String userId;

    /**
     * userReference points at Users/<uid>/Groups, not at the user node itself.
     */
    private DatabaseReference userReference, groupDetailsReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_group);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Opened from MainActivity, so a user is signed in.
        userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        userReference = FirebaseDatabase.getInstance().getReference("Users").child(userId).child("Groups");
        groupDetailsReference = FirebaseDatabase.getInstance().getReference("GroupDetails");

        joinButton = findViewById(R.id.join_group_button);
        groupNameLayout = findViewById(R.id.name_field_layout);

        joinButton.setOnClickListener(v -> joinGroup());
    }

    void joinGroup() {
        // The query compares exact strings after trimming, so a name that differs only in letter
        // case is not found.
        String groupName = groupNameLayout.getEditText().getText().toString().trim();
        if (groupName.equals("")) {
            groupNameLayout.setError("Group Name is required");
            return;
        }
        // Stays disabled through both database steps; only the not-found path enables it again.
        joinButton.setEnabled(false);

        // Group names are unique, so the first match is the group.
        groupDetailsReference.orderByChild("groupName").equalTo(groupName)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // The query result is the parent of all matches, so a null value means no
                        // group has this name.
                        if (snapshot.getValue() == null) {
                            groupNameLayout.setError("Group not found");
                            joinButton.setEnabled(true);
                            return;
                        }
                        // The key of the first match is used as the group id; any further matches
                        // are ignored.
                        String groupId = snapshot.getChildren().iterator().next().getKey();
                        // The group side is keyed by user id with the value true, so joining twice
                        // rewrites the same entry.
                        groupDetailsReference.child(groupId).child("users").child(userId).setValue(true);
                        addGroupToUser(groupId);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    /**
     * Adds the group id to the user's Groups unless it is already there, then closes.
     */
    void addGroupToUser(String groupId) {
        userReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Scans every link value, because links sit under push keys rather than under the
                // group id.
                for (DataSnapshot group : snapshot.getChildren()) {
                    if (groupId.equals(group.getValue(String.class))) {
                        // Already linked, so the screen closes without writing and no duplicate
                        // link is created.
                        finish();
                        return;
                    }
                }
                // finish runs when the write completes, whether or not it succeeded.
                userReference.push().setValue(groupId).addOnCompleteListener(task -> finish());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
