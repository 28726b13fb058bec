/*
 * Lets the signed-in user edit their display name, email and profile picture, lists the groups
 * they belong to, and deletes the account along with its group data. Values cached in the default
 * SharedPreferences fill the form. Done starts one Firebase chain per changed field, and each
 * successful chain raises taskCount and calls changesComplete, which tells the host through
 * ProfileEditListener once taskCount reaches taskTotal. Changing the email and deleting the
 * account may need a recent login; displayAlert handles that by asking for the password and
 * re-running the same step. Deletion removes the Auth user first, then walks Users/<uid>/Groups
 * with RemoveGroup and RemoveUserFromGroup tasks, counting finished groups in index against
 * groupCount before it removes the user's own node.
 */
package co.lorrodor.lorrodor.navigation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.lorrodor.lorrodor.R;
import co.lorrodor.lorrodor.group.Group;
import co.lorrodor.lorrodor.group.GroupMember;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;

public class ProfileEditFragment extends Fragment {

    RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    ProfileGroupsAdapter mAdapter;
    DatabaseReference ref;
    ChildEventListener groupsListener;
    /**
     * Backing list shared with mAdapter. The Item*Task classes change it from their database
     * callbacks and then call notifyDataSetChanged.
     */
    ArrayList<Group> groups;
    /**
     * Set in onCreateView from the current Auth user and used as the Users/<uid> key by the save
     * and delete paths. It stays null when nobody is signed in.
     */
    String uid;

    private static final String TAG = "PROFILE_EDIT";
    SimpleDraweeView profileImage;
    TextInputLayout nameLayout;
    TextInputLayout emailLayout;
    AppCompatButton editImageButton;
    AppCompatButton doneButton;
    AppCompatButton deleteButton;

    /**
     * Content URI picked in onActivityResult. A non-null value makes Done upload it, and it is
     * reset to null once the new URL has been stored.
     */
    Uri selectedImg;

    /**
     * Request code passed to startActivityForResult in editImageButtonClick and matched again in
     * onActivityResult.
     */
    public static final int PICK_IMAGE = 1;

    private StorageReference mStorageRef;

    /**
     * Baseline values. Done submits a field only when its trimmed text differs from these, and
     * each is updated after a successful save so a second press does not resubmit it.
     */
    String nameReference;
    String emailReference;
    /**
     * An empty value makes onCreateView show the default drawable instead of a remote image.
     */
    String profileImageUrl;
    /**
     * taskTotal is how many changes the current Done press started and taskCount is how many have
     * finished; changesComplete compares the two.
     */
    int taskTotal;
    int taskCount;
    /**
     * Read from ACCOUNT_TYPE with a default of "0". During deletion, any other value sends every
     * group through RemoveGroup.
     */
    String accountType;
    /**
     * Deletion progress: groupCount is the number of links under Users/<uid>/Groups, and index
     * counts the groups already handled. groupDeleteComplete waits until index >= groupCount.
     */
    long index;
    long groupCount;

    public static ProfileEditFragment newInstance() {
        return new ProfileEditFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prefs are read here, before the view exists, so onCreateView can fill the fields at
        // once. The defaults appear only when nothing has been cached.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        accountType = prefs.getString("ACCOUNT_TYPE", "0");
        nameReference = prefs.getString("USER_NAME", "First Last");
        emailReference = prefs.getString("EMAIL", "Email@mail.com");
        profileImageUrl = prefs.getString("IMAGE_URL", "");
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile_edit, container, false);


        profileImage = view.findViewById(R.id.profile_image);
        nameLayout = view.findViewById(R.id.name_field_layout);
        emailLayout = view.findViewById(R.id.email_field_layout);

        // getEditText returns null when the layout holds no EditText, so every access to it in
        // this class is guarded.
        if (nameLayout.getEditText() != null) {
            nameLayout.getEditText().setText(nameReference);
        }
        if (emailLayout.getEditText() != null) {
            emailLayout.getEditText().setText(emailReference);
        }
        // Gaining focus clears the message, and leaving a field empty shows it.
        setupLayoutFocusError(nameLayout, "Name is required");
        setupLayoutFocusError(emailLayout, "Email is required");

        editImageButton = view.findViewById(R.id.edit_picture_button);
        editImageButton.setOnClickListener(v -> {
            editImageButtonClick();
        });
        doneButton = view.findViewById(R.id.done_button);
        doneButton.setOnClickListener(v -> {
            doneButtonClick();
        });
        deleteButton = view.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(v -> {
            confirmDelete();
        });

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        }

        mStorageRef = FirebaseStorage.getInstance().getReference();

        // A cached URL is loaded directly. Otherwise the drawable is looked up by name at runtime.
        if (!profileImageUrl.equals("")) {
            Uri uri = Uri.parse(profileImageUrl);
            profileImage.setImageURI(uri);
        } else {
            //noinspection ConstantConditions
            int imageId = getResources().getIdentifier("default_profile_icon", "drawable", getContext().getPackageName());
            // getIdentifier returns 0 when no drawable has that name, which leaves the view empty.
            // Otherwise a res: URI with the id as its path lets the drawee view load the resource.
            if (imageId != 0) {
                Uri uri = new Uri.Builder()
                        .scheme("res")
                        .path(String.valueOf(imageId))
                        .build();
                profileImage.setImageURI(uri);
            }
        }

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // The list is created before the adapter and loadGroups runs after setAdapter, so group
        // callbacks always find mAdapter in place.
        groups = new ArrayList<>();

        mAdapter = new ProfileGroupsAdapter(groups);
        recyclerView.setAdapter(mAdapter);

        loadGroups();

        return view;
    }

    /**
     * Only Confirm goes on to submitDelete; cancelling just closes the dialog.
     */
    void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Delete Account");
        builder.setMessage("Are you sure you want to delete your account?");
        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitDelete();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    void submitDelete() {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            // The Auth account is deleted first, and group cleanup starts only after that
            // succeeds. user is captured beforehand so its uid is still available in the callback.
            FirebaseAuth.getInstance().getCurrentUser().delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        String userId = user.getUid();
                        // Reads the group-id links once, not as a live listener.
                        FirebaseDatabase.getInstance().getReference("Users").child(uid).child("Groups").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                boolean paid = !accountType.equals("0");
                                index = 0;
                                // With no links, index 0 >= groupCount 0 and the user node is
                                // removed at once. Otherwise each finished group task advances
                                // index. For example, three links give groupCount 3, and the third
                                // counted task makes index 3 and triggers removal.
                                groupCount = snapshot.getChildrenCount();
                                if (index >= groupCount) {
                                    groupDeleteComplete(userId);
                                }
                                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                                    // Each child's value is a group id, and children whose value
                                    // isn't a string are skipped.
                                    String key = dataSnapshot.getValue(String.class);
                                    if (key != null) {
                                        if (paid) {
                                            // non-default account type: remove the whole group and its members
                                            new RemoveGroup(getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, userId, key);
                                        } else {
                                            // With the default type, the group's isGroup flag
                                            // picks the path. A missing or false flag counts as
                                            // false and deletes the whole entry, while true only
                                            // takes this user out of the group.
                                            FirebaseDatabase.getInstance().getReference("GroupDetails").child(key).child("isGroup").addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                    boolean isGroup = false;
                                                    Boolean value = snapshot.getValue(Boolean.class);
                                                    if (value != null) {
                                                        isGroup = value;
                                                    }
                                                    if (isGroup) {
                                                        // The empty third argument marks this as the
                                                        // departing user. RemoveUserFromGroup then removes
                                                        // them from GroupDetails/<key>/users and counts the
                                                        // group toward index.
                                                        new RemoveUserFromGroup(getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, userId, key, "");
                                                    } else {
                                                        new RemoveGroup(getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, userId, key);
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(@NonNull DatabaseError error) {

                                                }
                                            });
                                        }

                                    }
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {
                                // The account is already gone, so the host is told even though
                                // the groups can't be read to clean them up.
                                Log.w(TAG, "Reading the groups failed");
                                if (profileEditListener != null) {
                                    profileEditListener.deleteClick();
                                }
                            }
                        });
                    } else {
                        Log.w(TAG, task.getException());
                        // Deleting needs a recent sign-in. Type 1 makes displayAlert call
                        // submitDelete again after reauthentication; other failures are only
                        // logged.
                        if (task.getException() instanceof FirebaseAuthRecentLoginRequiredException) {
                            displayAlert(user, "Please enter your password:", 1);
                        }
                    }
                }
            });

        }
    }

    /**
     * Runs once up front for the empty case and again after each counted group task. It removes
     * Users/<userId> only when every group has been counted, and it calls deleteClick only if that
     * removal succeeds.
     */
    private void groupDeleteComplete(String userId) {
        if (index >= groupCount) {
            FirebaseDatabase.getInstance().getReference("Users").child(userId).removeValue().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    if (profileEditListener != null) {
                        profileEditListener.deleteClick();
                    }
                }
            });
        }

    }

    private void doneButtonClick() {
        // Clearing focus fires the focus listeners, so empty fields get their error text before
        // validation runs.
        clearAllFocus();
        // Done stays disabled until every change has been saved or one step fails, which keeps a
        // second press from starting duplicate chains.
        doneButton.setEnabled(false);
        boolean valid = true;
        // The counters restart on every press, so counts from an earlier attempt don't carry over.
        taskTotal = 0;
        taskCount = 0;
        String name = "";
        if (nameLayout.getEditText() != null) {
            name = nameLayout.getEditText().getText().toString().trim();
        }
        // Both fields are checked before returning, so both errors can show at once.
        if (name.equals("")) {
            nameLayout.setError("Name is required");
            valid = false;
        }
        String email = "";
        if (emailLayout.getEditText() != null) {
            email = emailLayout.getEditText().getText().toString().trim();
        }
        if (email.equals("")) {
            emailLayout.setError("Email is required");
            valid = false;
        }

        if (!valid) {
            doneButton.setEnabled(true);
            return;
        }

        // The total is computed before any chain starts, so changesComplete never compares against
        // a partial total. For example, a new name and a new picture with the same email give
        // taskTotal 2, and the second chain to finish triggers doneClick.
        if (!name.equals(nameReference)) {
            taskTotal += 1;
        }
        if (!email.equals(emailReference)) {
            taskTotal += 1;
        }
        if (selectedImg != null) {
            taskTotal += 1;
        }

        if (!name.equals(nameReference)) {
            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
            UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                    .setDisplayName(name)
                    .build();
            if (currentUser != null) {
                // A copy is needed because name was reassigned, so the callbacks cannot capture it
                // directly.
                String finalName = name;
                // The Auth profile is updated first, then Users/<uid>/name, then prefs. A failure
                // at either remote step re-enables Done, shows an error and leaves taskCount
                // unchanged.
                currentUser.updateProfile(profileUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            FirebaseDatabase.getInstance().getReference("Users").child(uid).child("name").setValue(finalName).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                                        SharedPreferences.Editor edit = prefs.edit();
                                        edit.putString("USER_NAME", finalName);
                                        edit.apply();
                                        // Updating the baseline means a later Done press does not
                                        // count this name as a change again.
                                        nameReference = finalName;
                                        taskCount += 1;
                                        changesComplete();
                                    } else {
                                        Log.w(TAG, task.getException());
                                        doneButton.setEnabled(true);
                                        nameLayout.setError("Name could not be changed");
                                    }
                                }
                            });
                        } else {
                            Log.w(TAG, task.getException());
                            doneButton.setEnabled(true);
                            nameLayout.setError("Name could not be changed");
                        }
                    }
                });
            } else {
                Log.w(TAG, "User is null");
            }
        }
        if (!email.equals(emailReference)) {
            submitEmailChange();
        }
        if (selectedImg != null) {
            // Each upload gets a random UUID name under profile_images, so earlier images are not
            // overwritten.
            StorageReference postImageRef = mStorageRef.child("profile_images").child(UUID.randomUUID().toString());
            postImageRef.putFile(selectedImg).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                @Override
                public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                    if (!task.isSuccessful()) {
                        // Rethrowing makes the chained task fail, so the listener below sees the
                        // upload error instead of asking for a URL that doesn't exist.
                        throw task.getException();
                    }

                    // Continue with the task to get the download URL
                    return postImageRef.getDownloadUrl();
                }
            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(@NonNull Task<Uri> task) {
                    if (task.isSuccessful()) {
                        // This local hides the field of the same name, which keeps its old value;
                        // only the database and prefs receive the new URL.
                        String profileImageUrl = task.getResult().toString();
                        FirebaseDatabase.getInstance().getReference("Users").child(uid).child("profileImageUrl").setValue(profileImageUrl).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // This step counts as finished once the write completes, whether
                                // or not it succeeded; a failed upload above re-enables Done.
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor edit = prefs.edit();
                                edit.putString("IMAGE_URL", profileImageUrl);
                                edit.apply();
                                // Cleared so that pressing Done again does not upload the same
                                // image a second time.
                                selectedImg = null;
                                taskCount += 1;
                                changesComplete();
                            }
                        });
                    } else {
                        Log.w(TAG, task.getException());
                        doneButton.setEnabled(true);
                        Toast.makeText(getContext(), "Image upload failed", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        // When nothing changed, taskTotal is 0, and this call reports completion immediately.
        changesComplete();
    }

    /**
     * Re-enables Done and reports only when a listener is attached and every change started by the
     * current press has been counted.
     */
    private void changesComplete() {
        if (profileEditListener != null) {
            if (taskCount >= taskTotal) {
                doneButton.setEnabled(true);
                profileEditListener.doneClick();
            }
        }
    }

    /**
     * Re-reads the field instead of taking a parameter, so displayAlert can call it again after
     * reauthentication.
     */
    private void submitEmailChange() {
        String email = "";
        if (emailLayout.getEditText() != null) {
            email = emailLayout.getEditText().getText().toString().trim();
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            String finalEmail = email;
            // Auth email first, then Users/<uid>/email, then prefs, following the same pattern as
            // the name chain.
            user.updateEmail(email).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        FirebaseDatabase.getInstance().getReference("Users").child(uid).child("email").setValue(finalEmail).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    SharedPreferences.Editor edit = prefs.edit();
                                    edit.putString("EMAIL", finalEmail);
                                    edit.apply();
                                    // Updating the baseline means a later Done press skips an
                                    // email that has already been saved.
                                    emailReference = finalEmail;
                                    taskCount += 1;
                                    changesComplete();
                                }
                            }
                        });
                    } else {
                        Log.w(TAG, task.getException());
                        if (task.getException() instanceof FirebaseAuthRecentLoginRequiredException) {
                            // Type 0 makes displayAlert call submitEmailChange again once the
                            // password has been confirmed.
                            displayAlert(user, "Please enter your password:", 0);
                        } else {
                            doneButton.setEnabled(true);
                            emailLayout.setError("Invalid email");
                        }
                    }
                }
            });
        } else {
            Log.w(TAG, "User is null");
        }
    }

    /**
     * type selects what runs after a successful reauthentication: 0 retries submitEmailChange and
     * 1 retries submitDelete.
     */
    void displayAlert(FirebaseUser user, String message, int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Authenticate");
        builder.setMessage(message);

        final EditText input = new EditText(getContext());
        input.setHint("Password");
        // Combining the text class with the password variation masks the characters as they are
        // typed.
        input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton("Authenticate", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String password = input.getText().toString();
                // An email credential needs both the account email and a password. If either is
                // missing, the dialog is shown again instead of calling reauthenticate.
                if (!password.equals("") && user.getEmail() != null) {
                    AuthCredential credential = EmailAuthProvider.getCredential(user.getEmail(), password);
                    user.reauthenticate(credential).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                if (type == 0) {
                                    submitEmailChange();
                                } else if (type == 1) {
                                    submitDelete();
                                }
                            } else {
                                Log.w(TAG, task.getException());
                                // A wrong password shows the dialog again with the same type, and
                                // this repeats until the user succeeds or cancels.
                                displayAlert(user, "Invalid password. Please enter your password:", type);
                            }
                        }
                    });
                } else {
                    displayAlert(user, "Invalid password. Please enter your password:", type);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Cancelling gives Done back for the email path. For deletion, nothing else
                // happens.
                doneButton.setEnabled(true);
            }
        });

        builder.show();
    }

    private void editImageButtonClick() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);

        // The host is told as soon as the chooser opens, before any image has been chosen.
        if (profileEditListener != null) {
            profileEditListener.editImageClick();
        }
    }

    /**
     * Detaches the child listener so group events stop updating an adapter whose view is gone.
     * Setting it to null makes a repeated call skip the removal.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (groupsListener != null) {
            ref.removeEventListener(groupsListener);
            groupsListener = null;
        }
    }

    /**
     * Listens to Users/<uid>/Groups while its view exists. Each child holds a group id, which the
     * item tasks resolve against GroupDetails.
     */
    private void loadGroups() {
        // With no signed-in user nothing is registered, and groupsListener stays null, so
        // onDestroyView skips the removal.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
            ref = FirebaseDatabase.getInstance().getReference("Users").child(uid).child("Groups");

            // Each add, change or remove event is handed to its own task on the serial executor;
            // moves and cancellation are ignored.
            groupsListener = ref.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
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
     * Removes a group from the list once its details have been read.
     */
    @SuppressLint("StaticFieldLeak")
    public class ItemRemovedTask extends AsyncTask<DataSnapshot, Void, Boolean> {

        Group group;

        @Override
        protected Boolean doInBackground(DataSnapshot... dataSnapshots) {
            for (DataSnapshot snapshot : dataSnapshots) {
                String key = snapshot.getValue(String.class);
                if (key != null) {
                    DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("GroupDetails").child(key);
                    ref.addListenerForSingleValueEvent(new ValueEventListener() {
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
            // Returning false means the framework's own onPostExecute call fails the result check
            // and does nothing.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result && group != null) {
                // Removal matches entries through Group's equals, since the Group built here is a
                // new object.
                groups.remove(group);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Replaces an entry already in the list with freshly read details, but only while the group
     * still has isGroup set.
     */
    @SuppressLint("StaticFieldLeak")
    public class ItemChangedTask extends AsyncTask<DataSnapshot, Void, Boolean> {

        Group group;

        @Override
        protected Boolean doInBackground(DataSnapshot... dataSnapshots) {
            for (DataSnapshot snapshot : dataSnapshots) {
                String key = snapshot.getValue(String.class);
                if (key != null) {
                    DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("GroupDetails").child(key);
                    ref.addListenerForSingleValueEvent(new ValueEventListener() {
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
            // The framework's later onPostExecute(null) never reads result; it acts only if the
            // read has already filled group.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (group != null && group.getIsGroup()) {
                int index = groups.indexOf(group);
                if (index != -1) {
                    groups.set(index, group);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Adds a group to the list once its details show isGroup set.
     */
    @SuppressLint("StaticFieldLeak")
    public class ItemAddedTask extends AsyncTask<DataSnapshot, Void, Boolean> {

        Group group;

        @Override
        protected Boolean doInBackground(DataSnapshot... dataSnapshots) {
            for (DataSnapshot snapshot : dataSnapshots) {
                String key = snapshot.getValue(String.class);
                if (key != null) {
                    DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("GroupDetails").child(key);
                    ref.addListenerForSingleValueEvent(new ValueEventListener() {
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
                // The contains check stops the same group from being added twice, including when
                // onPostExecute runs both from the read callback and from the framework.
                if (!groups.contains(group)) {
                    groups.add(group);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    void clearAllFocus() {
        clearLayoutFocus(nameLayout);
        clearLayoutFocus(emailLayout);
    }

    void clearLayoutFocus(TextInputLayout layout) {
        if (layout.getEditText() != null) {
            layout.getEditText().clearFocus();
        }
    }

    /**
     * Shows localError when the field loses focus while empty, and clears the message when it
     * regains focus.
     */
    void setupLayoutFocusError(TextInputLayout layout, String localError) {
        if (layout.getEditText() != null) {
            layout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        layout.setError("");
                    } else {
                        // The text is not trimmed here, so a value of only spaces passes this
                        // check; doneButtonClick trims it and rejects it there.
                        if (layout.getEditText().getText().toString().equals("")) {
                            layout.setError(localError);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from other request codes, or from a cancelled pick, leave selectedImg unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PICK_IMAGE) {
                //the image URI
                if (data != null && data.getData() != null) {
                    selectedImg = data.getData();

                    Bitmap bitmap = null;
                    try {
                        // The full decode only checks that the image can be read. On failure the
                        // preview is left alone, but selectedImg stays set, so Done still uploads
                        // the image.
                        bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), selectedImg);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (bitmap != null) {
                        profileImage.setImageURI(selectedImg);
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Host callbacks. Each call site checks for null, so the fragment works without a listener but
     * never reports done or delete.
     */
    ProfileEditListener profileEditListener;

    public ProfileEditListener getProfileEditListener() {
        return profileEditListener;
    }

    public void setProfileEditListener(ProfileEditListener profileEditListener) {
        this.profileEditListener = profileEditListener;
    }

    /**
     * editImageClick fires when the chooser opens, doneClick fires after every started change is
     * saved or when nothing changed, and deleteClick fires after the user node is removed or when
     * the groups cannot be read.
     */
    public interface ProfileEditListener {
        void editImageClick();

        void doneClick();

        void deleteClick();
    }

    /**
     * Deletes an entire group while the account is being deleted. The arguments are the deleting
     * user's id and the group id.
     */
    class RemoveGroup extends AsyncTask<String, Void, Boolean> {

        String userId = "";

        String groupId = "";

        private final WeakReference<Activity> weakActivity;

        RemoveGroup(Activity activity) {
            weakActivity = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // With fewer than two arguments nothing is read, and the group is never counted toward
            // index.
            if (strings.length > 1) {
                userId = strings[0];
                groupId = strings[1];
                DatabaseReference ref = FirebaseDatabase.getInstance().getReference("GroupDetails").child(groupId);
                ref.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        Group group = new Group(snapshot);
                        // Every listed member gets RemoveUserFromGroup with the deleting user's id
                        // as the third argument. That removes the member's link to the group and
                        // their Private/<userId> entry, and those tasks don't advance index.
                        for (GroupMember member : group.getUsers()) {
                            new RemoveUserFromGroup(getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, member.getId(), groupId, userId);
                        }
                        // The details and messages are removed without waiting for the member
                        // tasks to finish.
                        FirebaseDatabase.getInstance().getReference("GroupDetails").child(groupId).removeValue();
                        FirebaseDatabase.getInstance().getReference("GroupMessages").child(groupId).removeValue();
                        // The group counts as handled once its details have been read and the
                        // removals have been issued.
                        onPostExecute(true);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Activity activity = weakActivity.get();
            // If the activity is gone, the group is not counted and groupDeleteComplete is never
            // reached for it.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                // activity is no longer valid, don't do anything!
                return;
            }
            if (result) {
                index += 1;
                groupDeleteComplete(userId);
            }
        }
    }

    /**
     * Takes a user out of one group. The arguments are the member id, the group id, and the
     * deleting user's id, or "" when the member is the one leaving.
     */
    class RemoveUserFromGroup extends AsyncTask<String, Void, Boolean> {

        String memberId = "";

        String groupId = "";

        String userId = "";

        private final WeakReference<Activity> weakActivity;

        RemoveUserFromGroup(Activity activity) {
            weakActivity = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            if (strings.length > 2) {
                memberId = strings[0];
                groupId = strings[1];
                userId = strings[2];

                DatabaseReference ref = FirebaseDatabase.getInstance().getReference("Users").child(memberId).child("Groups");
                ref.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // The member's links are children whose values are group ids, so the loop
                        // looks for matching values and removes each match by its key.
                        for (DataSnapshot link : snapshot.getChildren()) {
                            String linkedGroupId = link.getValue(String.class);
                            if (groupId.equals(linkedGroupId)) {
                                if (link.getKey() != null) {
                                    FirebaseDatabase.getInstance().getReference("Users").child(memberId).child("Groups").child(link.getKey()).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if (task.isSuccessful()) {
                                                // A non-empty userId means the group itself is being
                                                // deleted, so only the member's Private entry for
                                                // that user is removed. An empty one removes the
                                                // leaving user from the group's users.
                                                if (!userId.equals("")) {
                                                    FirebaseDatabase.getInstance().getReference("Users").child(memberId).child("Private").child(userId).removeValue();
                                                } else {
                                                    FirebaseDatabase.getInstance().getReference("GroupDetails").child(groupId).child("users").child(memberId).removeValue();
                                                }
                                                // This runs once for each matching link that was
                                                // removed.
                                                onPostExecute(true);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Activity activity = weakActivity.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                // activity is no longer valid, don't do anything!
                return;
            }
            // Only the departing user's own removal counts toward index, and in that case memberId
            // is the user whose node groupDeleteComplete removes.
            if (result && userId.equals("")) {
                index += 1;
                groupDeleteComplete(memberId);
            }
        }
    }
}
