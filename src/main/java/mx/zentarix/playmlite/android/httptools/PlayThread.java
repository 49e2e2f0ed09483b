/*
 * Checks or resets the "urlstream" preference on a background thread while showing the progress
 * dialog. When the task ends it closes the dialog and repeats the same check. onPreExecute shows
 * the dialog before doInBackground starts, and onPostExecute closes it afterwards. The constructor
 * stores the url in a static field, so the latest task's url replaces any earlier one.
 */
package mx.zentarix.playmlite.android.httptools;

import android.content.Context;
import android.os.AsyncTask;

import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.utils.MyProgressDialog;
import mx.zentarix.playmlite.android.utils.Widget;

public class PlayThread extends AsyncTask<Void, Integer, Boolean> {

    public static String url;
    public Context ctx;
    public MyProgressDialog mpd;

    public PlayThread(String url, Context ctx, MyProgressDialog mpd) {
        PlayThread.url = url;
        this.ctx = ctx;
        this.mpd = mpd;
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        try {

            // Writes the default back when the stored value already equals it. If reading or
            // comparing throws, the catch writes the default, so an unset or unreadable preference
            // ends up holding the default.
            if (Widget.getDataPref(ctx, "urlstream").equals(ctx.getString(R.string.urlDefault))) {
                Widget.putDataPref(ctx, "urlstream", ctx.getString(R.string.urlDefault));
            } else {
                Widget.getDataPref(ctx, "urlstream");
            }
        } catch (Exception e) {
            Widget.putDataPref(ctx, "urlstream", ctx.getString(R.string.urlDefault));
        }

        // Always returns true, so onPostExecute always takes its branch.
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (mpd != null) {
            // Opens the dialog only when it is not already showing, so repeated updates do not
            // stack calls to show.
            if (!mpd.isShowing()) mpd.show();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mpd != null) {
            if (!mpd.isShowing()) mpd.show();
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if (aBoolean) {
            if (mpd != null) {
                if (mpd.isShowing()) mpd.dismiss();
            }

            if (Widget.getDataPref(ctx, "urlstream").equals(ctx.getString(R.string.urlDefault))) {
                Widget.putDataPref(ctx, "urlstream", ctx.getString(R.string.urlDefault));
            } else {
                Widget.getDataPref(ctx, "urlstream");
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
