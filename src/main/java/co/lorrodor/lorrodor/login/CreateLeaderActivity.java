package co.lorrodor.lorrodor.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import co.lorrodor.lorrodor.MainActivity;
import co.lorrodor.lorrodor.R;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

/**
 * Activity class for creating a new account.
 */
public class CreateLeaderActivity extends AppCompatActivity {

    // Debugging
    static final String TAG = "LEADER";

    // References to layout
    AppCompatButton createAccountButton;
    ImageView selectedImage;
    TextInputLayout firstNameLayout;
    TextInputLayout lastNameLayout;
    TextInputLayout emailLayout;
    TextInputLayout passwordLayout;

    // Upload site of new user to firebase
    private StorageReference mStorageRef;
    DatabaseReference ref;

    // new users profile picture, assigned with result from activity below
    Uri selectedImg;
    // activity code
    public final static int PICK_IMAGE = 1;

    private boolean uniqueName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_leader);

        // setup action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Reference to group details
        ref = FirebaseDatabase.getInstance().getReference("GroupDetails");

        // Get location to upload to
        mStorageRef = FirebaseStorage.getInstance().getReference();


        // Reference to profile picture
        selectedImage = findViewById(R.id.photo_button);
        // Setup listener for profile picture selection
        selectedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });

        // Reference to create button
        createAccountButton = findViewById(R.id.create_account_button);
        // Setup listener for create account button
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createAccount();
            }
        });

        // Form field layouts
        firstNameLayout = findViewById(R.id.first_name_field_layout);
        lastNameLayout = findViewById(R.id.last_name_field_layout);
        emailLayout = findViewById(R.id.email_field_layout);
        passwordLayout = findViewById(R.id.password_field_layout);

        // Setup focus changes for one line error layouts
        setupLayoutFocusError(firstNameLayout, "First Name is required");
        setupLayoutFocusError(lastNameLayout, "Last Name is required");
        setupLayoutFocusError(emailLayout, "Email is required");
        setupLayoutFocusError(passwordLayout, "Password is required");
    }

    // Called after select picture activity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check valid return
        if (resultCode == RESULT_OK && requestCode == PICK_IMAGE) {
            // Check for data within result
            if (data != null) {
                if (data.getData() != null) {
                    // setup image with result
                    selectedImg = data.getData();
                    Bitmap selectedImgBitmap = null;
                    try {
                        // If decoding fails, the preview is left unchanged but selectedImg still
                        // holds the URI, so that image is still uploaded.
                        selectedImgBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImg);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if(selectedImgBitmap != null) {
                        selectedImage.setImageBitmap(selectedImgBitmap);
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Sets up select picture intent
    void selectImage() {
        // Clearing focus first shows any "required" errors for fields the user left empty before
        // the picker covers the screen.
        clearAllFocus();
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The request code PICK_IMAGE is what onActivityResult checks to tell this result apart
        // from others.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
    }

    // Create new account from text and photo in fields
    void createAccount() {
        // Clear focus to make edittext update text when changed
        clearAllFocus();
        // Prevent user from clicking to many times
        createAccountButton.setEnabled(false);
        // Check for empty fields, if none are empty assign variables to field contents
        if (!emptyFieldCheck()) {
            String firstName = "";
            String lastName = "";
            String email = "";
            String pass = "";
            // getEditText can return null. In that case the value stays an empty string, although
            // emptyFieldCheck has already treated such a layout as empty.
            if (firstNameLayout.getEditText() != null) {
                firstName = firstNameLayout.getEditText().getText().toString().trim();
            }
            if (lastNameLayout.getEditText() != null) {
                lastName = lastNameLayout.getEditText().getText().toString().trim();
            }
            if (emailLayout.getEditText() != null) {
                email = emailLayout.getEditText().getText().toString().trim();
            }
            if (passwordLayout.getEditText() != null) {
                // The password is trimmed too, so leading or trailing spaces the user typed are
                // not part of the stored credential.
                pass = passwordLayout.getEditText().getText().toString().trim();
            }
            // Reset unique name
            uniqueName = false;
            // Create user with contents fo fields, account type "1".
            createUser(email, pass, firstName, lastName, "1");
        }
        else {
            createAccountButton.setEnabled(true);
        }
    }

    // Creates a new user
    void createUser(String email, String password, String firstName, String lastName, String accountType) {
        // An account made by an earlier attempt whose upload then failed is used again, not made twice.
        FirebaseUser signedIn = FirebaseAuth.getInstance().getCurrentUser();
        Task<AuthResult> created = signedIn != null && email.equals(signedIn.getEmail()) ? Tasks.forResult(null)
                : FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        created.addOnCompleteListener((task) -> {
                    // Account created, upload the user's details
                    if (task.isSuccessful()) {
                        // A successful createUserWithEmailAndPassword also signs the new user in,
                        // so the current user is the account just made. If it is null, the button
                        // stays disabled.
                        if(FirebaseAuth.getInstance().getCurrentUser() != null) {
                            String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
                            // Check if picture selected
                            //Picture is selected
                            if (selectedImg != null) {
                                // Create reference for where image needs to be added
                                final StorageReference postImageRef =
                                        mStorageRef.child("profile_images").child(UUID.randomUUID().toString());

                                // Add image to new reference
                                postImageRef.putFile(selectedImg).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                                    @Override
                                    public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                                        if (!task.isSuccessful()) {
                                            throw task.getException();
                                        }
                                        // Continue with the task to get the download URL
                                        return postImageRef.getDownloadUrl();
                                    }
                                }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Uri> task) {
                                        if (task.isSuccessful()) {
                                            // After uploading image get URL for image and upload user to firebase
                                            String uriString = task.getResult().toString();
                                            // The user record is written only once the image URL
                                            // is known, so profileImageUrl is either a real
                                            // download URL or empty.
                                            uploadUser(uid, email, firstName, lastName, accountType, uriString);

                                        } else {
                                            // Image failed to upload, re-enable create button for another attempt
                                            Log.w(TAG, task.getException());
                                            createAccountButton.setEnabled(true);
                                        }
                                    }
                                });
                            } else {
                                // set image to blank, no image selected
                                uploadUser(uid, email, firstName, lastName, accountType, "");
                            }
                        }
                    }
                    // If account creation fails, display a message to the user.
                    else {
                        // Failed to create user, re-enable create button for another attempt
                        createAccountButton.setEnabled(true);
                        // Weak passwords, invalid credentials and user collisions each get a field
                        // error. Any other failure is only logged, with no message shown to the
                        // user.
                        if (task.getException() instanceof FirebaseAuthWeakPasswordException) {
                            showError(passwordLayout, "Password is too weak");
                        } else if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                            showError(emailLayout, "Email address is invalid or already taken");
                        } else if (task.getException() instanceof FirebaseAuthUserCollisionException) {
                            showError(emailLayout, "Email address is invalid or already taken");
                        }
                        Log.w(TAG, "createUserWithEmail:failure", task.getException());
                    }
                });
    }

    // Upload column elements of user object
    void uploadUser(String uID, String email, String firstName, String lastName, String accountType,
                    String imageUrl) {
        // Update shared preferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Each value is written to both the map and the editor, so the database record and the
        // local copy hold the same four fields.
        Map<String, Object> userData = new Hashtable<>();
        String name = firstName + " " + lastName;
        userData.put("name",  name);
        editor.putString("USER_NAME", name);
        userData.put("email", email);
        editor.putString("EMAIL", email);
        userData.put("profileImageUrl", imageUrl);
        editor.putString("IMAGE_URL", imageUrl);
        userData.put("accountType", accountType);
        editor.putString("ACCOUNT_TYPE", accountType);
        // apply() saves asynchronously and runs before the database write. The local preferences
        // are therefore updated even if the upload below fails.
        editor.apply();
        final Activity activity = this;
        // setValue replaces the whole node at Users/uid, including any children such as Groups
        // that are already there.
        FirebaseDatabase.getInstance().getReference("Users")
                .child(uID).setValue(userData)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Check if task is successful
                        if (task.isSuccessful()) {
                            // get signed in user
                            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                            // Build display name update
                            UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                                    .setDisplayName(name)
                                    .build();
                            // The display name is set only after the database write succeeds. The
                            // main activity opens whether or not the profile update itself
                            // succeeded.
                            if (user != null) {
                                // Update user with display name
                                user.updateProfile(profileUpdates)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                // Start main activity
                                                Intent intent = new Intent(activity, MainActivity.class);
                                                activity.startActivity(intent);
                                                // Finishing removes this screen from the back stack,
                                                // so pressing back from the main activity does not
                                                // return to account creation.
                                                activity.finish();
                                            }
                                        });
                            } else {
                                // User is null success is false
                                Log.w(TAG, "User is null");
                                createAccountButton.setEnabled(true);
                            }
                        } else {
                            // Failed to upload user information to firebase
                            Log.w(TAG, task.getException());
                            createAccountButton.setEnabled(true);
                        }
                    }
                });
    }

    // Clear focus from any edit text fields
    void clearAllFocus() {
        clearLayoutFocus(firstNameLayout);
        clearLayoutFocus(lastNameLayout);
        clearLayoutFocus(emailLayout);
        clearLayoutFocus(passwordLayout);
    }

    // Clear focus from the edit text of a layout
    void clearLayoutFocus(TextInputLayout layout) {
        if(layout.getEditText() != null) {
            layout.getEditText().clearFocus();
        }
    }

    // Check if any field is empty and show errors for them
    Boolean emptyFieldCheck() {
        // Every field is checked, with no early return, so all missing fields show their errors at
        // once.
        Boolean isEmpty = false;
        if (isFieldEmpty(firstNameLayout)) {
            showError(firstNameLayout, "First Name is required");
            isEmpty = true;
        }
        if (isFieldEmpty(lastNameLayout)) {
            showError(lastNameLayout, "Last Name is required");
            isEmpty = true;
        }
        if (isFieldEmpty(emailLayout)) {
            showError(emailLayout, "Email is required");
            isEmpty = true;
        }
        if (isFieldEmpty(passwordLayout)) {
            showError(passwordLayout, "Password is required");
            isEmpty = true;
        }
        // return result for empty fields
        return isEmpty;
    }

    // Shows errors for empty layouts
    void showError(TextInputLayout layout, String error) {
        layout.setError(error);
    }

    // Check if field is empty for layout
    Boolean isFieldEmpty(TextInputLayout layout) {
        if(layout.getEditText() != null) {
            // Text made only of spaces counts as empty too, since createAccount trims it to "".
            return layout.getEditText().getText().toString().trim().equals("");
        } else {
            // A layout with no EditText counts as empty, which blocks account creation.
            return true;
        }
    }

    // Setup listener for layout focus changes
    void setupLayoutFocusError(final TextInputLayout layout, final String error) {
        // Check if layout has an edit text
        if(layout.getEditText() != null) {
            layout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Gaining focus clears the error. Losing focus with no text sets it, and
                    // losing focus with text leaves any earlier error in place.
                    if (hasFocus) {
                        layout.setError("");
                    } else if (layout.getEditText().getText().toString().equals("")) {
                        layout.setError(error);
                    }
                }
            });
        }
    }

    static class CreateGroup extends AsyncTask<String, Void, Boolean> {

        /**
         * This is weak so that a pending task does not keep a finished activity in memory.
         */
        private final WeakReference<Activity> weakActivity;

        // only retain a weak reference to the activity
        CreateGroup(Activity activity) {
            weakActivity = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(final String... params) {
            Boolean created = false;
            // At least two parameters are needed: the uid at index 0 and the group name at index
            // 1. With fewer, nothing is written and the task returns false.
            if (params.length > 1) {
                final String uid = params[0];
                final String groupName = params[1];
                DatabaseReference ref = FirebaseDatabase.getInstance().getReference("GroupDetails");
                DatabaseReference refMessages = FirebaseDatabase.getInstance().getReference("GroupMessages");
                DatabaseReference refUser = FirebaseDatabase.getInstance().getReference("Users").child(uid).child("Groups");
                // Get group id
                final String groupId = ref.push().getKey();
                if (groupId != null) {
                    // Setup message object for adding to firebase
                    Map<String, Object> newMessage = new Hashtable<>();
                    newMessage.put("id", UUID.randomUUID().toString());
                    newMessage.put("senderId", "BOT");
                    newMessage.put("senderName", groupName);
                    newMessage.put("created", System.currentTimeMillis());
                    newMessage.put("content","Hey there! Welcome to your Groups Page. " +
                            "This is where you can see what groups you are in and send messages to " +
                            "other Group Members. Give it a try, say hello!");
                    // Send new message object to firebase
                    refMessages.child(groupId).push().setValue(newMessage)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        // Setup users for new group
                                        Map<String, Object> users = new Hashtable<>();
                                        users.put(uid, true);
                                        // Setup group details for new group
                                        Map<String, Object> groupDetails = new Hashtable<>();
                                        groupDetails.put("groupId", groupId);
                                        groupDetails.put("groupName", groupName);
                                        groupDetails.put("isGroup", true);
                                        groupDetails.put("users", users);
                                        groupDetails.put("recentMessage", newMessage);
                                        // Add new group to list of groups
                                        ref.child(groupId).setValue(groupDetails)
                                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<Void> task) {
                                                        if (task.isSuccessful()) {
                                                            // Add new group to user
                                                            refUser.push().setValue(groupId)
                                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                            if (task.isSuccessful()) {
                                                                                // The returned value of doInBackground is false
                                                                                // whenever this chain runs, so this direct call is
                                                                                // the only path that reaches onPostExecute with true
                                                                                // and opens the main screen. It runs only after all
                                                                                // three writes succeed in order.
                                                                                onPostExecute(true);
                                                                            }
                                                                        }
                                                                    });
                                                        }
                                                    }
                                                });
                                    }
                                }
                            });
                }
            }
            // This returns before the Firebase writes above finish, because they complete
            // asynchronously through listeners. The framework then calls onPostExecute with this
            // false value, which does nothing.
            return created;
        }

        @Override
        protected void onPostExecute(Boolean created) {
            super.onPostExecute(created);
            // get a reference to the activity if it is still there
            final Activity activity = weakActivity.get();
            // The activity is held only through a weak reference. It may have been collected or
            // closed by the time the callback arrives, and starting an intent from it then would
            // fail.
            if (activity == null || activity.isFinishing() || activity.isDestroyed())
                return;

            if(created) {
                Intent intent = new Intent(activity, MainActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }
        }
    }
}
