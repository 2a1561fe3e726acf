// Stand-in for Firebase Auth's signed-in user (Firebase Auth is not served by the registry).
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
