// Local stand-in for the Firebase Storage service: a file under the app's files/storage folder.
package com.google.firebase.storage;

import android.app.Application;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.MainLooperTasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String path) {
        return new StorageReference(this.path.isEmpty() ? path : this.path + "/" + path);
    }

    // Copies the file's bytes (file: or content: URI); a missing file fails the task.
    public UploadTask putFile(Uri uri) {
        try {
            Application app = FirebaseStorage.application();
            File file = new File(app.getFilesDir(), "storage/" + path);
            file.getParentFile().mkdirs();
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return new UploadTask(null);
        } catch (Exception e) {
            return new UploadTask(e);
        }
    }

    // The stored copy's file URI.
    public Task<Uri> getDownloadUrl() {
        try {
            File file = new File(FirebaseStorage.application().getFilesDir(), "storage/" + path);
            if (!file.exists()) throw new FileNotFoundException(file.getPath());
            return MainLooperTasks.result(Uri.fromFile(file), null);
        } catch (Exception e) {
            return MainLooperTasks.result(null, e);
        }
    }
}
