package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in: a path in a {@link FirebaseDatabase}'s tree. */
public class DatabaseReference {

    private static final String KEY_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                joined.append('/').append(segment);
            }
        }
        return new DatabaseReference(database, joined.toString());
    }

    /** The last segment of the path; null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * A child under a new key: eight characters of the time in milliseconds, then twelve random
     * ones, counted up within the same millisecond, so that keys sort in the order they were made.
     */
    public DatabaseReference push() {
        char[] key = new char[20];
        synchronized (lastRandom) {
            long now = System.currentTimeMillis();
            if (now == lastPushTime) {
                int i = lastRandom.length - 1;
                while (i >= 0 && lastRandom[i] == KEY_CHARS.length() - 1) {
                    lastRandom[i--] = 0;
                }
                lastRandom[Math.max(i, 0)]++;
            } else {
                for (int i = 0; i < lastRandom.length; i++) {
                    lastRandom[i] = RANDOM.nextInt(KEY_CHARS.length());
                }
            }
            lastPushTime = now;
            for (int i = 7; i >= 0; i--, now >>>= 6) {
                key[i] = KEY_CHARS.charAt((int) (now & 63));
            }
            for (int i = 0; i < lastRandom.length; i++) {
                key[8 + i] = KEY_CHARS.charAt(lastRandom[i]);
            }
        }
        return child(new String(key));
    }

    /** Writes the value at this path, replacing what stood there; null removes it. */
    public Task<Void> setValue(Object value) {
        synchronized (database) {
            Map<String, Object> node = database.root;
            String[] segments = path.substring(1).split("/");
            for (int i = 0; i < segments.length - 1; i++) {
                Object next = node.get(segments[i]);
                if (!(next instanceof Map)) {
                    next = new LinkedHashMap<String, Object>();
                    node.put(segments[i], next);
                }
                node = castMap(next);
            }
            String last = segments[segments.length - 1];
            if (value == null) {
                node.remove(last);
            } else {
                node.put(last, resolve(value, System.currentTimeMillis()));
            }
        }
        return Tasks.forResult(null);
    }

    /** Stand-in's own reader: a copy of the tree at this path, or null where nothing is written. */
    public Object getValue() {
        synchronized (database) {
            Object node = database.root;
            for (String segment : path.isEmpty() ? new String[0] : path.substring(1).split("/")) {
                node = node instanceof Map ? castMap(node).get(segment) : null;
            }
            return node == null ? null : resolve(node, 0);
        }
    }

    /** Copies maps deeply, turning the server timestamp placeholder into the write's time. */
    private static Object resolve(Object value, long time) {
        if (ServerValue.TIMESTAMP.equals(value)) {
            return time;
        }
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() != null) {
                    copy.put(String.valueOf(entry.getKey()), resolve(entry.getValue(), time));
                }
            }
            return copy;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object map) {
        return (Map<String, Object>) map;
    }
}
