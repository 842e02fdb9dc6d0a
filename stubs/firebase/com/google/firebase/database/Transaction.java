package com.google.firebase.database;

/**
 * Stand-in for Firebase's transactions, run by DatabaseReference.runTransaction.
 */
public class Transaction {

    public interface Handler {

        /**
         * Called once here; Firebase may call it repeatedly on conflicts.
         */
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {

        final MutableData data;

        private Result(MutableData data) {
            this.data = data;
        }
    }

    public static Result success(MutableData resultData) {
        return new Result(resultData);
    }
}
