/*
 * Registers an administrator account. The five form fields are checked for blanks, and the entered
 * admin code is compared with the single value stored at the AdminCode node of the Realtime
 * Database. Only on a match is a Firebase Auth user created. Then an optional photo picked through
 * the system chooser is uploaded to Storage. A user record is written under Users/<uid> and copied
 * into default SharedPreferences, the auth display name is set, and MainActivity replaces this
 * screen. Each step starts from the completion callback of the step before. The create button
 * stays disabled for the whole chain, and most failure branches enable it again.
 */
package co.lorrodor.lorrodor.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

public class CreateAdminActivity extends AppCompatActivity {
    static final String TAG = "LEADER";
    DatabaseReference ref;
    /**
     * Reset to false before each code lookup and set to true only when the stored code matches.
     */
    private boolean validCode;

    AppCompatButton createAccountButton;
    TextInputLayout firstNameLayout;
    TextInputLayout lastNameLayout;
    TextInputLayout emailLayout;
    TextInputLayout passwordLayout;
    TextInputLayout adminCodeLayout;

    ImageView selectedImage;
    /**
     * Content Uri of the picked photo; while it is null, createUser skips the upload.
     */
    Uri selectedImg;
    /**
     * Request code that onActivityResult uses to recognize the picker's result.
     */
    public  static  final  int PICK_IMAGE = 1;
    private StorageReference mStorageRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_admin);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Read once per attempt in createAccount, as a single string value.
        ref = FirebaseDatabase.getInstance().getReference ("AdminCode");
        mStorageRef = FirebaseStorage.getInstance().getReference();

        selectedImage = findViewById(R.id.photo_button);
        selectedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectImage();
            }
        });

        createAccountButton = findViewById(R.id.create_account_button);
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createAccount();
            }
        });

        firstNameLayout = findViewById(R.id.first_name_field_layout);
        lastNameLayout = findViewById(R.id.last_name_field_layout);
        emailLayout = findViewById(R.id.email_field_layout);
        passwordLayout = findViewById(R.id.password_field_layout);
        // The admin code is read from the view with id group_name_field_layout.
        adminCodeLayout = findViewById(R.id.group_name_field_layout);

        // Each field gets a focus listener that clears its message on focus and shows it on blur
        // if the field is empty.
        setupLayoutFocusError(firstNameLayout,"First Name is required");
        setupLayoutFocusError(lastNameLayout,"Last Name is required");
        setupLayoutFocusError(emailLayout,"Email is required");
        setupLayoutFocusError(passwordLayout,"Password is required");
        setupLayoutFocusError(adminCodeLayout,"Admin code is required");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick that carries a data Uri is kept.
        if (resultCode == RESULT_OK)
        {
            if (requestCode == PICK_IMAGE){
                if(data != null)
                {
                    if(data.getData() != null)
                    {
                        // selectedImg is stored before decoding, so a photo whose preview fails to
                        // load is still uploaded.
                        selectedImg = data.getData();
                        Bitmap bitImg = null;
                        try {
                            // The whole image is decoded only to preview it on the button.
                            bitImg = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImg);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if(bitImg != null)
                            selectedImage.setImageBitmap(bitImg);
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    void selectImage() {
        // Clearing focus runs the blur check of whichever field had focus.
        clearAllFocus();
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent,"Select Picture"),PICK_IMAGE);
    }

    void createAccount() {
        clearAllFocus();
        // Disabled before validation so repeated taps cannot start overlapping attempts; each
        // early exit must enable it again.
        createAccountButton.setEnabled(false);
        // emptyFieldCheck returns true when at least one field is blank, and it has already shown
        // that field's message.
        if ( emptyFieldCheck() ) {
            createAccountButton.setEnabled(true);
            return;
        }

        // Values are trimmed. A missing EditText gives an empty string, though emptyFieldCheck has
        // already rejected that case.
        String firstName = firstNameLayout.getEditText() != null ? firstNameLayout.getEditText().getText().toString().trim() : "";
        String lastName = lastNameLayout.getEditText() != null ? lastNameLayout.getEditText().getText().toString().trim() : "";
        String email = emailLayout.getEditText() != null ? emailLayout.getEditText().getText().toString().trim() : "";
        String password = passwordLayout.getEditText() != null ? passwordLayout.getEditText().getText().toString().trim() : "";
        String adminCode = adminCodeLayout.getEditText() != null ? adminCodeLayout.getEditText().getText().toString().trim() : "";

        validCode = false;

        // A single read of AdminCode, not a lasting listener. A missing node gives null, which
        // never equals the entered code because blank codes were rejected above.
        ref.addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        String checkAdminCode = dataSnapshot.getValue(String.class);

                        if (adminCode.equals(checkAdminCode)) {
                            validCode = true;
                        }
                        if (validCode) {
                            // "2" is the account type stored for every user created here.
                            createUser(email,password,firstName,lastName,adminCode,"2");
                        }
                        else {
                            showError(adminCodeLayout, "Admin code is invalid");
                            createAccountButton.setEnabled(true);
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A failed or denied read enables the button again without showing an
                        // error.
                        createAccountButton.setEnabled(true);
                    }
                });
    }

    void createUser(String email, final String password, final String firstName, final String lastName, final String adminCode, final String accountType) {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // An account made by an earlier attempt whose upload then failed is used again, not made twice.
        FirebaseUser signedIn = mAuth.getCurrentUser();
        // Tasks.forResult returns a task that has already succeeded, so a reused account goes
        // straight to the success branch below.
        Task<AuthResult> created = signedIn != null && email.equals(signedIn.getEmail()) ? Tasks.forResult(null)
                : mAuth.createUserWithEmailAndPassword(email, password);
        created.addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {

                        FirebaseAuth authUser = FirebaseAuth.getInstance();
                        if (authUser.getCurrentUser() != null) {
                            // The uid comes from the signed-in user, whether that account is new
                            // or reused.
                            final String userId = authUser.getCurrentUser().getUid();

                            if (selectedImg != null) {
                                // Each photo gets a random UUID name under profile_images, so
                                // repeated uploads do not overwrite each other.
                                final StorageReference postImageRef = mStorageRef.child("profile_images").child(UUID.randomUUID().toString());

                                postImageRef.putFile(selectedImg).continueWithTask( new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {

                                    @Override
                                    public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                                        if ( !task.isSuccessful() ) {
                                            // Rethrowing fails the chained task, so the listener
                                            // below handles an upload failure the same way as a
                                            // download URL failure.
                                            throw task.getException();
                                        }
                                        return postImageRef.getDownloadUrl();
                                    }
                                }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Uri> task) {
                                        if ( task.isSuccessful() ) {
                                            String downloadUrl = task.getResult().toString();
                                            uploadUser(userId, email, firstName, lastName, adminCode, accountType, downloadUrl);
                                        }
                                        else {
                                            Log.w(TAG, task.getException());
                                            createAccountButton.setEnabled(true);
                                        }
                                    }
                                });
                            }
                            else {
                                // Without a photo, the record stores an empty string as the image
                                // URL.
                                uploadUser(userId, email, firstName, lastName, adminCode, accountType, "");
                            }
                        }
                    }
                    else {
                        // If account creation fails, display a message to the user.
                        createAccountButton.setEnabled(true);
                        // A weak password is flagged on the password field, and both credential
                        // and collision errors are flagged on the email field. Any other failure
                        // is only logged, with the button enabled again.
                        if ( task.getException() instanceof FirebaseAuthWeakPasswordException ) {
                            showError(passwordLayout, "Password is too weak");
                        }
                        else if( task.getException() instanceof FirebaseAuthInvalidCredentialsException ) {
                            showError(emailLayout, "Email address is invalid or already taken");
                        }
                        else if( task.getException() instanceof FirebaseAuthUserCollisionException ) {
                            showError(emailLayout, "Email address is invalid or already taken");
                        }
                        Log.w(TAG, "createUserWithEmail:failure", task.getException());
                    }
                });
    }

    void uploadUser(final String userId, String email, String firstName, String lastName, String adminCode, String accountType, String downloadUrl) {
        // The preferences are written with apply() before the database write, so they hold the new
        // profile even if that write fails.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        final CreateAdminActivity activity = this;

        //create a new user object and add it to the database
        Map<String, Object> map = new Hashtable<>();

        // First name A and last name B give "A B", which is used for the record, the preference
        // and the auth display name.
        final String name = firstName + " " + lastName;
        map.put("name", name);
        editor.putString("USER_NAME", name);

        map.put("email", email);
        editor.putString("EMAIL", email);

        map.put("profileImageUrl", downloadUrl);
        editor.putString("IMAGE_URL", downloadUrl);

        map.put("accountType", accountType);
        editor.putString("ACCOUNT_TYPE", accountType);
        editor.apply();

        // setValue replaces the whole node at Users/<uid>, so an earlier record for a reused
        // account is overwritten.
        FirebaseDatabase.getInstance().getReference("Users")
                .child(userId)
                .setValue(map)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        FirebaseAuth authUser = FirebaseAuth.getInstance();
                        FirebaseUser user = authUser.getCurrentUser();

                        UserProfileChangeRequest changeRequest =
                                new UserProfileChangeRequest.Builder()
                                        .setDisplayName(name)
                                        .build();

                        if (user != null) {
                            // MainActivity is started and this activity is finished once the
                            // profile update completes, whether or not the update succeeded.
                            user.updateProfile(changeRequest).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    Intent intent = new Intent(activity, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }
                        else {
                            Log.w(TAG, "User is null");
                            createAccountButton.setEnabled(true);
                        }
                    }
                    else {
                        Log.w(TAG, task.getException());
                        createAccountButton.setEnabled(true);
                    }
                });

    }

    void clearAllFocus(){
        clearLayoutFocus(firstNameLayout);
        clearLayoutFocus(lastNameLayout);
        clearLayoutFocus(emailLayout);
        clearLayoutFocus(passwordLayout);
        clearLayoutFocus(adminCodeLayout);
    }

    void clearLayoutFocus(TextInputLayout layout) {
        if (layout.getEditText() != null) {
            layout.getEditText().clearFocus();
        }
    }

    /**
     * All five fields are checked without stopping at the first blank one, so every missing field
     * shows its message at once.
     */
    Boolean emptyFieldCheck() {
        Boolean emptyField = false;

        if ( isFieldEmpty(firstNameLayout) ) {
            emptyField = true;
            showError(firstNameLayout,"First Name is required");
        }

        if ( isFieldEmpty(lastNameLayout) ) {
            emptyField = true;
            showError(lastNameLayout,"Last Name is required");
        }

        if ( isFieldEmpty(emailLayout) ) {
            emptyField = true;
            showError(emailLayout,"Email is required");
        }

        if ( isFieldEmpty(passwordLayout) ) {
            emptyField = true;
            showError(passwordLayout,"Password is required");
        }

        if ( isFieldEmpty(adminCodeLayout) ) {
            emptyField = true;
            showError(adminCodeLayout,"Admin code is required");
        }

        return emptyField;
    }

    void showError(TextInputLayout layout, String error) {
        layout.setError(error);
    }

    /**
     * A layout without an EditText counts as empty, and so does text made only of spaces, because
     * of the trim.
     */
    Boolean isFieldEmpty(TextInputLayout layout) {
        if (layout.getEditText() != null) {
            return layout.getEditText().getText().toString().trim().equals("");
        }
        return true;
    }

    /**
     * No listener is attached when there is no EditText. The blur check compares untrimmed text,
     * so a field of spaces shows no message here but is still rejected by isFieldEmpty on submit.
     */
    void setupLayoutFocusError(final TextInputLayout layout, final String error) {
        if (layout.getEditText() != null) {
            layout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if ( hasFocus ) {
                        layout.setError("");
                    }
                    else {
                        if ( layout.getEditText().getText().toString().equals("") ) {
                            layout.setError(error);
                        }
                    }
                }
            });
        }
    }
}
