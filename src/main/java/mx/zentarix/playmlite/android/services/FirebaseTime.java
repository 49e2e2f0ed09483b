/*
 * Writes a user's playback progress for one title to the Firebase Realtime Database under
 * users/<usr>/pelis/<ficha>. getReference supplies the users node, and createUserToSeekPeli builds
 * the path from it, then sets each field as its own child write.
 */
package mx.zentarix.playmlite.android.services;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import mx.zentarix.playmlite.android.utils.Format;

/** Where each user's playback positions ("continue watching") are kept in the database. */
public class FirebaseTime {

    /** The database's users node. */
    public static DatabaseReference getReference() {
        return FirebaseDatabase.getInstance().getReference().child("users");
    }

    /**
     * Records users/&lt;usr&gt;/pelis/&lt;ficha&gt;: the title's data, the position (time) and length
     * (duracion) in ms, serie "1"/"0", visto "1"/"0", and fecha, the time of this record.
     */
    public static void createUserToSeekPeli(String usr, String ficha, String time, String titulo, String poster,
                                            String fondo, String serie, String visto, String puntuacion,
                                            String duracion) {
        // Because the record is keyed by ficha, a later call for the same title overwrites the
        // earlier fields instead of adding a second record.
        DatabaseReference ref = getReference().child(usr).child("pelis").child(ficha);
        ref.child("id").setValue(ficha);
        ref.child("titulo").setValue(titulo);
        ref.child("poster").setValue(poster);
        ref.child("fondo").setValue(fondo);
        ref.child("puntuacion").setValue(puntuacion);
        ref.child("serie").setValue(serie);
        ref.child("visto").setValue(visto);
        ref.child("duracion").setValue(duracion);
        ref.child("time").setValue(time);
        // fecha uses Format.getCurrTime's fixed-width year-first text, so records fall into time
        // order when compared as strings, which is how Format.filtrarFecha orders entries.
        ref.child("fecha").setValue(Format.getCurrTime());
    }
}
