package com.google.firebase.database;

/**
 * Stand-in for Firebase's value listener: told the result of a query on the main thread.
 */
public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
