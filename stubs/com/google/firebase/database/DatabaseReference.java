// Stand-in for the Firebase Realtime Database client's DatabaseReference: a path in the in-memory tree
// that can be walked, written, pushed to and removed.
package com.google.firebase.database;

import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    /** The reference at a path below this one ("a/b" walks two levels); keys with . # $ [ ] throw. */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.keys(path, pathString));
    }

    /** A child under a new key that sorts after every key pushed before it. */
    public DatabaseReference push() {
        return child(database.pushKey());
    }

    /** Sets a String, Number, Boolean or Map (of those) here; null removes the node. */
    public void setValue(Object value) {
        // Lists and plain Java objects, which the real client also takes, throw
        // IllegalArgumentException here.
        database.write(path, FirebaseDatabase.toNode(value));
    }

    public void removeValue() {
        database.write(path, null);
    }
}
