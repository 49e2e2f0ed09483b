// Stand-in for the Firebase Realtime Database client's Query: a read of one node of the in-memory
// tree, answered later on the main thread as the real client does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public class Query {

    final FirebaseDatabase database;
    final List<String> path;

    Query(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = Collections.unmodifiableList(path);
    }

    /** Takes a snapshot of the node as it is now and hands it to the listener once, posted to the main looper. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(database, path), database.read(path));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only onDataChange is ever called here, while the real client calls onCancelled
                // when a read is refused.
                listener.onDataChange(snapshot);
            }
        });
    }
}
