// Stand-in for the Firebase Realtime Database (not served by the registry). It serves the JSON
// document in the file that the system property firebase.database.file names, read anew for each
// listener; with no such file the database is empty.
package com.google.firebase.database;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FirebaseDatabase {
    public static final String FILE_PROPERTY = "firebase.database.file";
    private static final FirebaseDatabase instance = new FirebaseDatabase();
    private boolean online = true;

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    public void goOffline() {
        online = false;
    }

    public void goOnline() {
        online = true;
    }

    DataSnapshot read(String path) {
        String name = System.getProperty(FILE_PROPERTY);
        Object root = null;
        try {
            if (name != null && new File(name).isFile()) {
                root = new JSONObject(new String(Files.readAllBytes(new File(name).toPath()), StandardCharsets.UTF_8));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new DataSnapshot(root).child(path);
    }
}
