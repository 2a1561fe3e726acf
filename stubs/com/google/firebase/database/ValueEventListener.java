// Stand-in for the Firebase Realtime Database listener (the database is not served by the registry).
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
