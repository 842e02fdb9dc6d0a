package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Firebase's reference to one location of the stand-in database.
 */
public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null, null, 0);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(Arrays.asList(pathString.split("/")));
        return new DatabaseReference(database, childPath);
    }

    /** Replaces the value here; null removes it. */
    public void setValue(Object value) {
        database.write(path, value);
    }

    /** Runs the handler on the current value, later on the main thread, and stores its result. */
    public void runTransaction(final Transaction.Handler handler) {
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                Transaction.Result result = handler.doTransaction(new MutableData(database.read(path)));
                database.write(path, result.data.getValue());
                FirebaseDatabase.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onComplete(null, true, new DataSnapshot(database.read(path)));
                    }
                });
            }
        });
    }
}
