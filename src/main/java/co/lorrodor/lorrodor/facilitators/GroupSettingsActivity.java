/*
 * Lists the groups the signed-in user belongs to and lets the user open an edit screen for one or
 * start creating a new one. A child listener on the user's Users/<uid>/Groups list fires for each
 * stored group id. Each event starts an AsyncTask that reads that group's GroupDetails once,
 * builds a Group from it, and then adds, replaces or removes that Group in the shared groups list
 * that the adapter shows. Groups are added or replaced only when their isGroup flag is true. Taps
 * on a row's edit button come back through editClick.
 */
package co.lorrodor.lorrodor.facilitators;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.lorrodor.lorrodor.R;
import co.lorrodor.lorrodor.group.Group;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class GroupSettingsActivity extends AppCompatActivity implements ManageGroupsAdapter.EditClickListener {

    ManageGroupsAdapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;
    RecyclerView recyclerView;
    AppCompatButton createButton;

    /**
     * Shared with mAdapter by reference: the tasks change this list and then call
     * notifyDataSetChanged, so both must keep using the same instance.
     */
    ArrayList<Group> groups;

    /**
     * Set only by loadGroups when a user is signed in, together with groupsListener, so
     * onDestroy's null check on the listener also covers ref.
     */
    DatabaseReference ref;
    ChildEventListener groupsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        createButton = findViewById(R.id.create_group_button);
        createButton.setOnClickListener(view -> createGroup());

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        groups = new ArrayList<>();
        mAdapter = new ManageGroupsAdapter(groups);
        mAdapter.setListener(this);
        recyclerView.setAdapter(mAdapter);

        loadGroups();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (groupsListener != null) {
            ref.removeEventListener(groupsListener);
        }
    }

    void createGroup() {
        Intent openCreateActivity = new Intent(this, CreateGroupActivity.class);
        startActivity(openCreateActivity);
    }

    @Override
    public void editClick(String groupId, String groupName) {
        Intent openEditActivity = new Intent(this, EditGroupActivity.class);
        openEditActivity.putExtra("GROUP_ID", groupId);
        openEditActivity.putExtra("GROUP_NAME", groupName);
        startActivity(openEditActivity);
    }

    private void loadGroups() {
        // With no signed-in user, no listener is attached and the list stays empty.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

            ref = FirebaseDatabase.getInstance().getReference("Users").child(userId).child("Groups");
            // Each entry under Users/<uid>/Groups holds a group id; every child event causes a
            // separate GroupDetails read. The listener is removed in onDestroy.
            groupsListener = ref.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                    // SERIAL_EXECUTOR starts each task's doInBackground one at a time in event
                    // order. Each one only starts a read and returns, so the GroupDetails replies
                    // can arrive in any order.
                    new ItemAddedTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, snapshot);
                }

                @Override
                public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                    new ItemChangedTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, snapshot);
                }

                @Override
                public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                    new ItemRemovedTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, snapshot);
                }

                @Override
                public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }
    }

    /**
     * Adds the Group read from GroupDetails for a newly listed id. doInBackground only starts the
     * read. The read's callback runs on the main thread, stores the Group and calls onPostExecute
     * itself. The framework also calls onPostExecute with the returned null.
     */
    public class ItemAddedTask extends AsyncTask<DataSnapshot, Void, Boolean> {
        Group group;

        @Override
        protected Boolean doInBackground(DataSnapshot... snapshots) {
            for (DataSnapshot snapshot: snapshots) {
                String groupId = snapshot.getValue(String.class);

                if (groupId != null) {
                    FirebaseDatabase.getInstance().getReference().child("GroupDetails").child(groupId)
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    group = new Group(snapshot);
                                    onPostExecute(true);
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (group != null && group.getIsGroup()) {
                // contains uses Group.equals, so whether a second call or a re-added id is skipped
                // depends on how Group defines equality.
                if (!groups.contains(group)) {
                    groups.add(group);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Same read pattern as ItemAddedTask, for an id whose stored value changed. The new details
     * replace the entry that Group.equals matches, and a group that is not already listed is not
     * added.
     */
    public class ItemChangedTask extends AsyncTask<DataSnapshot, Void, Boolean> {
        Group group;

        @Override
        protected Boolean doInBackground(DataSnapshot... snapshots) {
            for (DataSnapshot snapshot: snapshots) {
                String groupId = snapshot.getValue(String.class);

                if (groupId != null) {
                    FirebaseDatabase.getInstance().getReference().child("GroupDetails").child(groupId)
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    group = new Group(snapshot);
                                    onPostExecute(true);
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Details whose isGroup is false are ignored here as well, so the listed entry stays
            // as it was.
            if (group != null && group.getIsGroup()) {
                int index = groups.indexOf(group);
                if (index >= 0) {
                    groups.set(index, group);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Same read pattern for a removed id: it reads the GroupDetails of the id just removed from
     * the user's list, then removes the equal Group from the shown list.
     */
    public class ItemRemovedTask extends AsyncTask<DataSnapshot, Void, Boolean> {
        Group group;

        @Override
        protected Boolean doInBackground(DataSnapshot... snapshots) {
            for (DataSnapshot snapshot: snapshots) {
                String groupId = snapshot.getValue(String.class);

                if (groupId != null) {
                    FirebaseDatabase.getInstance().getReference().child("GroupDetails").child(groupId)
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    group = new Group(snapshot);
                                    onPostExecute(true);
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });
                }
            }

            // With false returned, the framework's own onPostExecute call does nothing; only the
            // read callback's call with true removes an entry.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result && group != null) {
                groups.remove(group);
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
