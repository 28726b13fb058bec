// Local stand-in for the Firebase Realtime Database service: a location in the in-process tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.firebase.MainLooperTasks;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {
    DatabaseReference(List<String> path) {
        super(path, null, null);
    }

    public DatabaseReference child(String path) {
        List<String> full = new ArrayList<>(this.path);
        for (String key : path.split("/")) {
            if (!key.isEmpty()) full.add(key);
        }
        return new DatabaseReference(full);
    }

    public DatabaseReference push() {
        return child(FirebaseDatabase.getInstance().pushKey());
    }

    public String getKey() {
        return key();
    }

    public Task<Void> setValue(Object value) {
        // A bean is stored as the object itself, not turned into a map of its properties as the
        // real client does.
        FirebaseDatabase.getInstance().write(path, value);
        return MainLooperTasks.result(null, null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
