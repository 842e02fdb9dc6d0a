package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's signed-in user. The stand-in FirebaseAuth never has one.
 */
public abstract class FirebaseUser {
}
