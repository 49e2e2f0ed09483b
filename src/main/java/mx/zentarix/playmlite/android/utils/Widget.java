/*
 * Static helpers over the app's default SharedPreferences, reached through the application
 * context, plus builders of plain-text ACTION_SEND intents.
 */
package mx.zentarix.playmlite.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import mx.zentarix.playmlite.android.R;

/** The app's string preferences and its share intents. */
public class Widget {

    private static SharedPreferences prefs(Context ctx) {
        // Using the application context gives the same preferences file whichever activity or
        // service passes ctx.
        return PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
    }

    /** The stored value, or "" for a key never written. */
    public static String getDataPref(Context ctx, String key) {
        return prefs(ctx).getString(key, "");
    }

    /** Stores the value; null removes the key. */
    public static void putDataPref(Context ctx, String key, String value) {
        SharedPreferences.Editor editor = prefs(ctx).edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        // apply() writes to disk in the background, but later reads through the same
        // SharedPreferences see the new value at once.
        editor.apply();
    }

    /** Marks the tours of the given keys as seen ("v") or clears them ("") so that they show again. */
    public static void setTutorials(Context ctx, boolean seen, String[] keys) {
        for (String key : keys) {
            // Clearing writes the empty string instead of removing the key, so getDataPref returns
            // the same result as for a key never written.
            putDataPref(ctx, key, seen ? "v" : "");
        }
    }

    public static Intent shareText(String text, Context ctx) {
        return new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.app_name))
                .putExtra(Intent.EXTRA_TEXT, text);
    }

    /** Shares a watch link under the title of what it plays. */
    public static Intent playmliteShare(String link, Context ctx, String title) {
        // Unlike shareText, the subject is the title, and the title also heads the text above the
        // link.
        return new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, title + "\n" + link);
    }
}
