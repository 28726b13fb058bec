// Local stand-in for the Firebase Realtime Database service: a copy of the data at one location.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    public <T> T getValue(Class<T> type) {
        // No conversion is done: a stored Long asked for as Integer, or a map asked for as a bean,
        // gives null here, where the real client converts or throws DatabaseException.
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public DataSnapshot child(String path) {
        Object node = value;
        String name = key;
        for (String k : path.split("/")) {
            if (k.isEmpty()) continue;
            node = node instanceof Map ? ((Map<?, ?>) node).get(k) : null;
            name = k;
        }
        return new DataSnapshot(name, node);
    }

    public boolean exists() {
        return value != null;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }
}
