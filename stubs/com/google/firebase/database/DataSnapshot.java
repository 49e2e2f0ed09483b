// Stand-in for the Firebase Realtime Database client's DataSnapshot: a copy of one node of the
// in-memory tree, taken when the read was asked for.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public DataSnapshot child(String path) {
        DatabaseReference childRef = ref.child(path);
        return new DataSnapshot(childRef, FirebaseDatabase.walk(node, childRef.path.subList(ref.path.size(), childRef.path.size())));
    }

    public boolean hasChild(String path) {
        DatabaseReference childRef = ref.child(path);
        return childRef.path.size() > ref.path.size()
                && FirebaseDatabase.walk(node, childRef.path.subList(ref.path.size(), childRef.path.size())) != null;
    }

    /** The children in key order; none for a leaf or a missing node. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
            }
        }
        return children;
    }

    /** A String, Long, Double or Boolean for a leaf, a Map for an inner node, null for a missing node. */
    public Object getValue() {
        // An inner node is always a Map here, while the real client gives a List where the keys
        // look like array indexes.
        return node;
    }

    public DatabaseReference getRef() {
        return ref;
    }
}
