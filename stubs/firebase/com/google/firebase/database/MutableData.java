package com.google.firebase.database;

/**
 * Stand-in for Firebase's transaction data: the value at the transaction's location, which the
 * handler may replace.
 */
public class MutableData {

    private Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = FirebaseDatabase.normalize(value);
    }
}
