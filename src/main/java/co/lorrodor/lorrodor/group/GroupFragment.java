/*
 * Drives the groups page: a list of the user's groups, the messages of the selected group and a
 * field for sending to it. onCreateView sets up both lists and, when a user is signed in, attaches
 * groupsListener to that user's Groups links. Each link is resolved through a one-time
 * GroupDetails read and added only if it is a group. Selecting a group, by tap or automatically
 * for the first one loaded, clears the shown messages and moves messagesListener onto that group's
 * GroupMessages node. sendMessage writes into the selected group, and onDestroyView detaches
 * whichever listeners are attached.
 */
package co.lorrodor.lorrodor.group;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import co.lorrodor.lorrodor.R;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

/**
 * The Groups page: the groups the user is in (Users/<uid>/Groups), the messages of the chosen
 * group (GroupMessages/<groupId>) and a field to send one. Students also get the join action.
 */
public class GroupFragment extends Fragment {

    /**
     * accountType comes from the fragment arguments; userId stays null unless a user was signed in
     * when the view was built.
     */
    String accountType, userId;
    ArrayList<Group> groups;
    ArrayList<Map<String, Object>> messages;
    ArrayAdapter<Group> groupsAdapter;
    SimpleAdapter messagesAdapter;
    ListView groupList;
    TextInputLayout messageLayout;
    /**
     * Null until the first group is selected; it decides whether a newly loaded group is opened
     * automatically and whether sendMessage does anything.
     */
    Group selectedGroup;
    /**
     * Kept so the same listeners can be detached later; once set, messagesRef follows the selected
     * group.
     */
    DatabaseReference groupsRef, messagesRef;

    public static GroupFragment newInstance(String accountType) {
        GroupFragment fragment = new GroupFragment();
        Bundle args = new Bundle();
        // The account type travels in the arguments bundle, so it survives the fragment being
        // recreated by the system.
        args.putString("ACCOUNT_TYPE", accountType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws if the fragment was created without arguments, as newInstance
        // always supplies them.
        accountType = requireArguments().getString("ACCOUNT_TYPE");
        // Only students join groups by name; leaders create theirs.
        setHasOptionsMenu("0".equals(accountType));
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.group_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group, container, false);
        groupList = view.findViewById(R.id.group_list);
        ListView messageList = view.findViewById(R.id.message_list);
        messageLayout = view.findViewById(R.id.message_field_layout);
        AppCompatButton sendButton = view.findViewById(R.id.send_button);

        // Group.toString gives the name shown in each row.
        groups = new ArrayList<>();
        // simple_list_item_activated_1 highlights the checked row, which is how the selected group
        // is marked.
        groupsAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_activated_1, groups);
        groupList.setAdapter(groupsAdapter);
        // position indexes groups directly, which works because the adapter wraps this same list.
        groupList.setOnItemClickListener((parent, v, position, id) -> selectGroup(groups.get(position)));

        messages = new ArrayList<>();
        messagesAdapter = new SimpleAdapter(requireContext(), messages, android.R.layout.simple_list_item_2,
                new String[]{"senderName", "content"}, new int[]{android.R.id.text1, android.R.id.text2});
        messageList.setAdapter(messagesAdapter);
        // Reset each time the view is built, so the first group loaded into the new view is opened
        // again.
        selectedGroup = null;

        sendButton.setOnClickListener(v -> sendMessage());

        // Nothing is loaded without a signed-in user, so the lists stay empty.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
            groupsRef = FirebaseDatabase.getInstance().getReference("Users").child(userId).child("Groups");
            // Reports onChildAdded once per existing group link, then again for each link added
            // later.
            groupsRef.addChildEventListener(groupsListener);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pager may build the view again, which adds the listeners again.
        if (groupsRef != null) {
            groupsRef.removeEventListener(groupsListener);
        }
        if (messagesRef != null) {
            messagesRef.removeEventListener(messagesListener);
        }
    }

    /**
     * Each child of Users/<uid>/Groups holds a group id, resolved through GroupDetails.
     */
    private final ChildEventListener groupsListener = new ChildEventListener() {
        @Override
        public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
            // A link with no value is skipped below.
            String groupId = snapshot.getValue(String.class);
            if (groupId == null) {
                return;
            }
            FirebaseDatabase.getInstance().getReference("GroupDetails").child(groupId)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // The group id is the snapshot key even when the GroupDetails node is
                            // empty, so a missing group is built with isGroup false and is not
                            // listed.
                            Group group = new Group(snapshot);
                            // contains uses Group.equals, which compares ids, so a second link to
                            // the same group adds no second row.
                            if (group.getIsGroup() && !groups.contains(group)) {
                                groups.add(group);
                                groupsAdapter.notifyDataSetChanged();
                                // The first group is opened without a tap.
                                if (selectedGroup == null) {
                                    // The group just added is at index 0 here, because any earlier
                                    // add would already have set selectedGroup.
                                    groupList.setItemChecked(0, true);
                                    selectGroup(group);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

        }

        @Override
        public void onChildRemoved(@NonNull DataSnapshot snapshot) {
            String groupId = snapshot.getValue(String.class);
            // Matches on the link's value, the group id, not on its push key, and removes every
            // listed entry with that id.
            groups.removeIf(group -> group.getGroupId() != null && group.getGroupId().equals(groupId));
            groupsAdapter.notifyDataSetChanged();
        }

        @Override
        public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {

        }
    };

    /**
     * Messages arrive in key order, which is the order they were sent.
     */
    private final ChildEventListener messagesListener = new ChildEventListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
            // Appended at the end, so the newest message is at the bottom, unlike the feed, which
            // puts new posts on top.
            messages.add((Map<String, Object>) snapshot.getValue());
            messagesAdapter.notifyDataSetChanged();
        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

        }

        @Override
        public void onChildRemoved(@NonNull DataSnapshot snapshot) {

        }

        @Override
        public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {

        }
    };

    void selectGroup(Group group) {
        if (messagesRef != null) {
            // Detaches from the previous group first so messages from two groups never mix in the
            // shared list.
            messagesRef.removeEventListener(messagesListener);
        }
        selectedGroup = group;
        // Cleared before attaching, because the new listener replays every existing message of the
        // group through onChildAdded.
        messages.clear();
        messagesAdapter.notifyDataSetChanged();
        messagesRef = FirebaseDatabase.getInstance().getReference("GroupMessages").child(group.getGroupId());
        messagesRef.addChildEventListener(messagesListener);
    }

    /**
     * Written like CreateGroupActivity's welcome message, and copied to the group's recentMessage.
     */
    void sendMessage() {
        String content = messageLayout.getEditText().getText().toString().trim();
        // Returns quietly when no group is selected or the text is blank; the field keeps its text
        // in that case.
        if (selectedGroup == null || content.equals("")) {
            return;
        }
        Map<String, Object> messageData = new Hashtable<>();
        messageData.put("id", UUID.randomUUID().toString());
        messageData.put("senderId", userId);
        // The sender name is the locally saved USER_NAME preference, an empty string when none is
        // saved.
        messageData.put("senderName", PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("USER_NAME", ""));
        messageData.put("created", System.currentTimeMillis());
        messageData.put("content", content);

        String groupId = selectedGroup.getGroupId();
        // The message goes under a new chronologically ordered push key, and the next line
        // overwrites recentMessage with the same map; these are two separate writes, not one
        // atomic update.
        FirebaseDatabase.getInstance().getReference("GroupMessages").child(groupId).push().setValue(messageData);
        FirebaseDatabase.getInstance().getReference("GroupDetails").child(groupId).child("recentMessage").setValue(messageData);
        // The field is cleared at once, before either write has completed.
        messageLayout.getEditText().setText("");
    }
}
