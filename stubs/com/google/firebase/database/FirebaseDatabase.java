// Local stand-in for the Firebase Realtime Database service: one in-process tree of maps and
// values; listener calls and task results are posted to the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    // The whole tree hangs under the key "", so the root is set and removed like any child.
    private final Map<String, Object> top = new TreeMap<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    private long lastPush;

    private static class Registration {
        final Query query;
        final Object listener;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    synchronized Object read(List<String> path) {
        Object node = top.get("");
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return copy(node);
    }

    // Applies the write at once; every listener whose data changed gets its events posted.
    synchronized void write(List<String> path, Object value) {
        Map<Registration, Object> before = new LinkedHashMap<>();
        for (Registration r : registrations) {
            int n = Math.min(r.query.path.size(), path.size());
            if (r.query.path.subList(0, n).equals(path.subList(0, n))) before.put(r, r.query.read());
        }
        List<String> full = new ArrayList<>();
        full.add("");
        full.addAll(path);
        put(top, full, copy(value));
        for (Map.Entry<Registration, Object> e : before.entrySet()) {
            Object after = e.getKey().query.read();
            if (!Objects.equals(e.getValue(), after)) deliver(e.getKey(), e.getValue(), after);
        }
    }

    synchronized void add(Query query, Object listener) {
        Registration r = new Registration(query, listener);
        registrations.add(r);
        deliver(r, null, query.read());
    }

    void remove(Query query, Object listener) {
        registrations.removeIf(r -> r.listener == listener && r.query.path.equals(query.path));
    }

    // Time-ordered and unique in this process: microseconds, bumped when two come together.
    synchronized String pushKey() {
        // The key is a dash and 15 hex digits here, unlike the real 20-character push IDs; both
        // sort by creation time.
        lastPush = Math.max(System.currentTimeMillis() * 1000, lastPush + 1);
        return String.format("-%015x", lastPush);
    }

    void post(Registration r, Runnable run) {
        // A listener removed before its turn comes hears nothing more.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (r == null || registrations.contains(r)) run.run();
        });
    }

    private void deliver(Registration r, Object before, Object after) {
        if (r.listener instanceof ValueEventListener) {
            DataSnapshot snapshot = new DataSnapshot(r.query.key(), after);
            post(r, () -> ((ValueEventListener) r.listener).onDataChange(snapshot));
            return;
        }
        // onChildMoved is never called here, whereas the real client calls it when a child's sort
        // position changes.
        ChildEventListener listener = (ChildEventListener) r.listener;
        Map<String, Object> old = children(before);
        Map<String, Object> now = children(after);
        for (Map.Entry<String, Object> e : old.entrySet()) {
            DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
            if (!now.containsKey(e.getKey())) post(r, () -> listener.onChildRemoved(snapshot));
        }
        String previous = null;
        for (Map.Entry<String, Object> e : now.entrySet()) {
            DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
            String p = previous;
            if (!old.containsKey(e.getKey())) {
                post(r, () -> listener.onChildAdded(snapshot, p));
            } else if (!old.get(e.getKey()).equals(e.getValue())) {
                post(r, () -> listener.onChildChanged(snapshot, p));
            }
            previous = e.getKey();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Collections.emptyMap();
    }

    // Stores a value: null removes it, and a parent left empty goes too.
    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> node, List<String> path, Object value) {
        String key = path.get(0);
        if (path.size() == 1) {
            if (value == null) node.remove(key);
            else node.put(key, value);
            return;
        }
        Object child = node.get(key);
        if (!(child instanceof Map)) {
            if (value == null) return;
            child = new TreeMap<String, Object>();
            node.put(key, child);
        }
        put((Map<String, Object>) child, path.subList(1, path.size()), value);
        if (((Map<?, ?>) child).isEmpty()) node.remove(key);
    }

    // Deep copy into sorted maps; an Integer becomes a Long and an empty map becomes null.
    static Object copy(Object value) {
        if (value instanceof Integer) return ((Integer) value).longValue();
        if (!(value instanceof Map)) return value;
        // TreeMap orders keys as plain strings, so "10" sorts before "9", while the real client
        // puts integer-like keys first, in numeric order.
        Map<String, Object> map = new TreeMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            Object v = copy(e.getValue());
            if (v != null) map.put(String.valueOf(e.getKey()), v);
        }
        return map.isEmpty() ? null : map;
    }
}
