// Stand-in for the Firebase Realtime Database client's DatabaseError. The in-memory database never
// cancels a read, so none is ever made; the app's listeners only name the type.
package com.google.firebase.database;

public class DatabaseError {

    /**
     * Carries no code or message, unlike the real DatabaseError.
     */
    private DatabaseError() {
    }
}
