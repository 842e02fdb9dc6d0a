package com.google.firebase.database;

/**
 * Stand-in for Firebase's database error. The in-memory stand-in database never fails, so none
 * is ever made.
 */
public class DatabaseError {

    private DatabaseError() {
    }
}
