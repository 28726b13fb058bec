/*
 * Shows and edits the member list of one group, taking its id and title from the GROUP_ID and
 * GROUP_NAME intent extras. onCreate connects an empty members list to ManageMembersAdapter and
 * then calls loadMembers. loadMembers reads GroupDetails/<groupId> once and issues one Users/<uid>
 * read per member id, adding each reply to the shared list. removeClick runs through the listener
 * set on the adapter: it deletes the link on both sides in the database and drops the member from
 * the list on screen. groupId must be set before loadMembers or removeClick runs, since both build
 * their paths from it.
 */
package co.lorrodor.lorrodor.facilitators;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.lorrodor.lorrodor.R;
import co.lorrodor.lorrodor.group.Group;
import co.lorrodor.lorrodor.group.GroupMember;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * Lists the members of the group named by the GROUP_ID extra; removing one takes them out of the
 * group's users and the group id out of their Groups.
 */
public class EditGroupActivity extends AppCompatActivity implements ManageMembersAdapter.RemoveClickListener {

    /**
     * Shares the members list with this activity, so each change to that list is shown only after
     * notifyDataSetChanged is called.
     */
    ManageMembersAdapter mAdapter;
    RecyclerView recyclerView;
    /**
     * Filled asynchronously by loadMembers and trimmed by removeClick; the adapter reads this same
     * list object.
     */
    ArrayList<GroupMember> members;
    String groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_group);

        // Read once here and reused as the path key by loadMembers and removeClick.
        groupId = getIntent().getStringExtra("GROUP_ID");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // The title comes from a separate GROUP_NAME extra rather than from the database, so
            // it shows without waiting for a read.
            actionBar.setTitle(getIntent().getStringExtra("GROUP_NAME"));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        members = new ArrayList<>();
        // The adapter is built around the list that loadMembers fills later, and the listener is
        // set before the adapter is attached so removals reach removeClick.
        mAdapter = new ManageMembersAdapter(members);
        mAdapter.setListener(this);
        recyclerView.setAdapter(mAdapter);

        // Called last, after the adapter exists, because the callbacks it registers notify
        // mAdapter.
        loadMembers();
    }

    /**
     * The group holds only member ids; each member's name and email are read from Users/<uid>.
     */
    void loadMembers() {
        // A single-value read, so membership changes made elsewhere while this screen is open are
        // not picked up.
        FirebaseDatabase.getInstance().getReference("GroupDetails").child(groupId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Group(snapshot) gives members with ids only, and each one triggers its
                        // own Users read: a group of three members makes three further reads.
                        for (GroupMember member : new Group(snapshot).getUsers()) {
                            FirebaseDatabase.getInstance().getReference("Users").child(member.getId())
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot user) {
                                            // Entries are appended in the order the user reads
                                            // return, which need not match the order of the
                                            // group's users; a missing name or email field gives
                                            // null.
                                            members.add(new GroupMember(member.getId(),
                                                    user.child("name").getValue(String.class),
                                                    user.child("email").getValue(String.class)));
                                            mAdapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError error) {

                                        }
                                    });
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    @Override
    public void removeClick(String id) {
        // The group side is keyed by the user id, so this one path removes the user without any
        // read.
        FirebaseDatabase.getInstance().getReference("GroupDetails").child(groupId).child("users").child(id).removeValue();
        // Group links are stored under push keys, so every entry holding this group id is removed.
        FirebaseDatabase.getInstance().getReference("Users").child(id).child("Groups")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Checks every child instead of stopping at the first match, so duplicate
                        // links to the same group are all removed.
                        for (DataSnapshot link : snapshot.getChildren()) {
                            if (groupId.equals(link.getValue(String.class))) {
                                FirebaseDatabase.getInstance().getReference("Users").child(id).child("Groups")
                                        .child(link.getKey()).removeValue();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
        // The on-screen list changes at once, without waiting for the database removals or the
        // Groups read to finish.
        members.removeIf(member -> member.getId().equals(id));
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in onCreate, behaves like the back button; other items
        // go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
