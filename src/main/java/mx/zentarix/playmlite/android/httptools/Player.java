/*
 * Starts a PlayThread for the given url, context and dialog; execute must be called on the UI
 * thread.
 */
package mx.zentarix.playmlite.android.httptools;

import android.content.Context;

import mx.zentarix.playmlite.android.utils.MyProgressDialog;

public class Player {

    public static void playThread(String url, Context ctx, MyProgressDialog mpd) {
        PlayThread pl = new PlayThread(url, ctx, mpd);
        pl.execute();
    }
}
