package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberStrategy;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the Firebase Realtime Database server: one JSON tree in memory for the whole
 * process. Values are Maps, Strings, Booleans, Longs (whole numbers) and Doubles; a stored tree
 * is never changed in place, since a write copies the maps along its path. Listeners are told on
 * the main thread, after the call that caused it returns.
 */
public class FirebaseDatabase {

    /** Reads whole numbers as Long, as the database returns them, and any other number as Double. */
    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(new ToNumberStrategy() {
        @Override
        public Number readNumber(JsonReader in) throws IOException {
            BigDecimal number = new BigDecimal(in.nextString());
            return number.stripTrailingZeros().scale() <= 0 ? (Number) number.longValueExact() : number.doubleValue();
        }
    }).create();

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    /** Turns a value given to setValue into the tree's own types. */
    static Object normalize(Object value) {
        return value == null ? null : GSON.fromJson(GSON.toJson(value), Object.class);
    }

    Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    void write(List<String> path, Object value) {
        root = write(root, path, 0, normalize(value));
        for (Registration registration : new ArrayList<>(registrations)) {
            post(registration);
        }
    }

    private static Object write(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) {
            return value;
        }
        Map<String, Object> copy = new LinkedHashMap<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> child : ((Map<?, ?>) node).entrySet()) {
                copy.put((String) child.getKey(), child.getValue());
            }
        }
        String key = path.get(depth);
        Object child = write(copy.get(key), path, depth + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    void addListener(Query query, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(query, listener, once);
        if (!once) {
            registrations.add(registration);
        }
        post(registration);
    }

    void removeListener(List<String> path, ValueEventListener listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener && registration.query.path.equals(path)) {
                registrations.remove(registration);
            }
        }
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** A listener on a query, told the query's result whenever it differs from the last one. */
    private class Registration implements Runnable {

        final Query query;
        final ValueEventListener listener;
        final boolean once;
        boolean told;
        Object last;

        Registration(Query query, ValueEventListener listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }

        @Override
        public void run() {
            if (!once && !registrations.contains(this)) {
                return;
            }
            Object result = query.result(read(query.path));
            if (told && Objects.equals(result, last)) {
                return;
            }
            told = true;
            last = result;
            listener.onDataChange(new DataSnapshot(result));
        }
    }
}
