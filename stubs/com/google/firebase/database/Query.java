// Local stand-in for the Firebase Realtime Database service: a location, optionally filtered by
// orderByChild(key).equalTo(value).
package com.google.firebase.database;

import java.util.List;
import java.util.Map;

public class Query {
    final List<String> path;
    final String orderKey;
    final String equalValue;

    Query(List<String> path, String orderKey, String equalValue) {
        this.path = path;
        this.orderKey = orderKey;
        this.equalValue = equalValue;
    }

    /**
     * Children still come back in key order, not sorted by this child's value as in the real
     * client; only equalTo filters on the child.
     */
    public Query orderByChild(String key) {
        return new Query(path, key, null);
    }

    public Query equalTo(String value) {
        return new Query(path, orderKey, value);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(key(), read());
        FirebaseDatabase.getInstance().post(null, () -> listener.onDataChange(snapshot));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().add(this, listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().add(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().remove(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().remove(this, listener);
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    // The data here; with equalTo, only the children whose orderKey child equals the value.
    Object read() {
        Object value = FirebaseDatabase.getInstance().read(path);
        if (equalValue == null) return value;
        if (!(value instanceof Map)) return null;
        Map<?, ?> map = (Map<?, ?>) value;
        map.values().removeIf(c -> !(c instanceof Map && equalValue.equals(((Map<?, ?>) c).get(orderKey))));
        return map.isEmpty() ? null : map;
    }
}
