/*
 * Plays a film from a stream rather than a saved file: retrieveExtras fills OfflinePlayer's
 * inherited fields from the intent and marks the source as a stream.
 */
package mx.zentarix.playmlite.android.activities;

import android.os.Bundle;

/**
 * The classic player for films. Its callers put the stream extras (titulo, link, id, poster,
 * fondo, puntuacion) without EXTRA_CODE; the rest (resume, save on stop, interstitial) is
 * OfflinePlayer's.
 */
public class MoviePlayer extends OfflinePlayer {

    @Override
    protected void retrieveExtras() {
        Bundle extras = getIntent().getExtras();
        url = extras.getString("link");
        titulo = extras.getString("titulo");
        // title and titulo both receive the "titulo" extra, so both inherited fields hold the same
        // name.
        title = titulo;
        ficha = extras.getString("id");
        poster = extras.getString("poster");
        fondo = extras.getString("fondo");
        puntuacion = extras.getString("puntuacion");
        type = "0";
        stream = true;
    }
}
