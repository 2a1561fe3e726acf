// Stand-in for Firebase Auth (a sign-in service, not served by the registry). Any e-mail and
// password sign in as a local user; the state listeners hear of it on the main thread, at once
// when added and again after each sign-in, as the real service reports them.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private final List<AuthStateListener> listeners = new ArrayList<AuthStateListener>();
    private FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        final FirebaseUser user = new FirebaseUser("local-" + Integer.toHexString(email.hashCode()));
        currentUser = user;
        for (AuthStateListener listener : new ArrayList<AuthStateListener>(listeners)) {
            notify(listener);
        }
        return Tasks.forResult((AuthResult) () -> user);
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        notify(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void notify(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener)) {
                listener.onAuthStateChanged(this);
            }
        });
    }
}
