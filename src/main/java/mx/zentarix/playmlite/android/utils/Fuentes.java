/*
 * Applies one typeface from the app's assets to text views. The first constructor call loads it
 * into a static field, and every later instance shares it. The EditText and Button setters reuse
 * the TextView one because both classes extend TextView, and null views are skipped.
 */
package mx.zentarix.playmlite.android.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/** Sets the app's typeface on the views it is handed. */
public class Fuentes {

    private static Typeface fuente;

    public Fuentes(Context ctx) {
        if (fuente == null) {
            fuente = Typeface.createFromAsset(ctx.getApplicationContext().getAssets(), "fonts/DejaVuSans.ttf");
        }
    }

    public void setFonts_tv(TextView... views) {
        for (TextView view : views) {
            if (view != null) {
                view.setTypeface(fuente);
            }
        }
    }

    public void setFonts_ed(EditText... views) {
        setFonts_tv(views);
    }

    public void setFonts_btn(Button... views) {
        setFonts_tv(views);
    }
}
