/*
 * Shows the signed-in user's profile and keeps a list of their groups in step with Firebase
 * Realtime Database. Name and email come from default shared preferences in onCreate. The picture
 * comes from a stored URL, or from a bundled default drawable when none is stored. onCreateView
 * attaches a child listener on Users/<uid>/Groups, and each added, changed or removed child
 * becomes an AsyncTask. The task looks up the group's record under GroupDetails/<id> and then
 * edits the shared groups list and notifies the adapter. The three buttons forward clicks to an
 * optional host listener, and onDestroyView detaches the database listener.
 */
package co.lorrodor.lorrodor.navigation;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.lorrodor.lorrodor.R;
import co.lorrodor.lorrodor.group.Group;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class ProfileFragment extends Fragment {
    /**
     * Backing list handed to mAdapter by reference; the tasks mutate it in place and then notify
     * mAdapter, so a new list here would also need a new adapter to show.
     */
    ArrayList<Group> groups;
    RecyclerView recyclerView;
    ProfileGroupsAdapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;
    TextView profileText;
    TextView userText;
    TextView emailText;
    AppCompatButton editProfileButton;
    AppCompatImageButton dismissButton;
    AppCompatButton logOutButton;
    SimpleDraweeView profileImage;
    /**
     * Both stay null when no user is signed in; onDestroyView uses the pair to detach the
     * listener.
     */
    DatabaseReference ref;
    ChildEventListener groupsListener;

    /**
     * Filled from default shared preferences in onCreate, before any view exists; the defaults
     * apply when a key was never saved, and an empty IMAGE_URL selects the bundled icon.
     */
    String accountType;
    String userName;
    String email;
    String profileImageUrl;


    /**
     * Implemented by the host and registered through setProfileViewListener; while none is set,
     * the buttons do nothing.
     */
    public interface ProfileViewListener {
        void editProfileClick();
        void dismissClick();
        void logOutClick();
    }

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        accountType = prefs.getString("ACCOUNT_TYPE", "0");
        userName = prefs.getString("USER_NAME", "First Last");
        email = prefs.getString("EMAIL", "Email@mail.com");
        profileImageUrl = prefs.getString("IMAGE_URL", "");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_view, container, false);
        profileImage = view.findViewById(R.id.profile_image);
        profileText = view.findViewById(R.id.profile_name);
        userText = view.findViewById(R.id.user_name);
        emailText = view.findViewById(R.id.user_email);
        editProfileButton = view.findViewById(R.id.edit_profile_button);
        dismissButton = view.findViewById(R.id.dismiss_button);
        logOutButton = view.findViewById(R.id.log_out_button);
        recyclerView = view.findViewById(R.id.recycler_view);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // getIdentifier returns 0 when no drawable of that name exists, and then the image is left
        // unset; otherwise a res-scheme URI lets Fresco load the local resource.
        if (profileImageUrl.equals("")) {
            int resourceId = getResources().getIdentifier("default_profile_icon", "drawable", getContext().getPackageName());
            if (resourceId != 0) {
                Uri uri = new Uri.Builder()
                        .scheme(UriUtil.LOCAL_RESOURCE_SCHEME) // "res"
                        .path(String.valueOf(resourceId))
                        .build();
                profileImage.setImageURI(uri);
            }
        }else {
            Uri uri = Uri.parse(profileImageUrl);
            profileImage.setImageURI(uri);
        }
        // A fresh list and adapter are made each time the view is created, so groups from an
        // earlier view are not carried over; loadGroups then refills the list.
        groups = new ArrayList<Group>();
        // specify an adapter
        mAdapter = new ProfileGroupsAdapter(groups);


        recyclerView.setAdapter(mAdapter);
        // Runs after setAdapter because the tasks started from here notify mAdapter when they
        // change the list.
        loadGroups();

        profileText.setText(userName);
        userText.setText(userName);
        emailText.setText(email);

        // The listener field is read at click time, so it can be set or replaced after the view is
        // built.
        editProfileButton.setOnClickListener(v -> {
            if (profileViewListener != null)
                profileViewListener.editProfileClick();
        });

        dismissButton.setOnClickListener(v -> {
            if (profileViewListener != null)
                profileViewListener.dismissClick();
        });

        logOutButton.setOnClickListener(v -> {
            if (profileViewListener != null)
                profileViewListener.logOutClick();
        });
        return view;
    }

    private void loadGroups(){
        // Without a signed-in user nothing is attached and the list stays empty.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
            // Kept in a field with its child listener, which onDestroyView removes.
            ref = FirebaseDatabase.getInstance().getReference("Users").child(uid).child("Groups");
            // Firebase calls onChildAdded once for each child already present when attached, then
            // for later additions, so one path loads the initial list and the live updates; each
            // child's value is a group id string.
            groupsListener = ref.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                    // SERIAL_EXECUTOR starts the tasks one at a time in arrival order, but the
                    // detail lookups they start finish asynchronously, so list edits follow the
                    // order the lookups answer.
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

                // Moves and cancellation are ignored; list order is the order in which groups
                // arrived.
                @Override
                public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check covers the case where loadGroups attached nothing; clearing the field
        // stops a second removal.
        if (groupsListener != null) {
            ref.removeEventListener(groupsListener);
            groupsListener = null;
        }
    }

    public ProfileViewListener getProfileViewListener() {
        return profileViewListener;
    }

    public void setProfileViewListener(ProfileViewListener profileViewListener) {
        this.profileViewListener = profileViewListener;
    }

    ProfileViewListener profileViewListener;

    /**
     * Rebuilds the removed group's record and removes the entry equal to it; the entry is a new
     * Group object, so the match depends on Group's equals.
     */
    public class ItemRemovedTask extends AsyncTask< DataSnapshot, Void, Boolean > {
        Group group;

        @Override
        protected Boolean doInBackground(DataSnapshot... dataSnapshots) {
            for (DataSnapshot ds : dataSnapshots){
                // The child's value is the group id; a null value is skipped and no lookup starts.
                String groupId = ds.getValue(String.class);
                if (groupId != null){
                    FirebaseDatabase.getInstance().getReference().child("GroupDetails").child(groupId).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // The lookup's answer sets group and calls onPostExecute directly with
                            // true; this call is the one that edits the list.
                            group = new Group(snapshot);
                            onPostExecute(true);
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                }
            }
            // The framework's own onPostExecute call gets this false and skips removal, so only
            // the lookup's call above removes.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Unlike adding and changing, removal does not check getIsGroup.
            if (result && group != null){
                groups.remove(group);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    public class ItemChangedTask extends AsyncTask< DataSnapshot, Void, Boolean > {
        Group group;

        @Override
        protected Boolean doInBackground(DataSnapshot... dataSnapshots) {
            for (DataSnapshot ds : dataSnapshots){
                String groupId = ds.getValue(String.class);
                if (groupId != null){
                    FirebaseDatabase.getInstance().getReference().child("GroupDetails").child(groupId).addListenerForSingleValueEvent(new ValueEventListener() {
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
            // The framework passes this null to onPostExecute, which ignores result and acts only
            // if group has already been set by then.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Replaces an entry only when the refreshed record is still a group and an equal entry
            // is already listed; a record whose getIsGroup turns false stays in the list
            // unchanged.
            if (group != null && group.getIsGroup()){
                int index = groups.indexOf(group);
                // only replace groups that are already in the list
                if (index >= 0) {
                    groups.set(index, group);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class ItemAddedTask extends AsyncTask< DataSnapshot, Void, Boolean > {
        Group group;

        @Override
        protected Boolean doInBackground(DataSnapshot... dataSnapshots) {
            for (DataSnapshot ds : dataSnapshots){
                String groupId = ds.getValue(String.class);
                if (groupId != null){
                    FirebaseDatabase.getInstance().getReference().child("GroupDetails").child(groupId).addListenerForSingleValueEvent(new ValueEventListener() {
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
            // Adds only records whose getIsGroup is true and that are not already equal to a
            // listed entry, so a second onPostExecute call for the same group adds nothing.
            if (group != null && group.getIsGroup() && !groups.contains(group)){
                groups.add(group);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

}
