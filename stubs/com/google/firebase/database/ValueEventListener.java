// Stand-in for the Firebase Realtime Database client's ValueEventListener: told a node's value.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
