/*
 * Builds the next-episode overlay in code: a semi-transparent frame with a centred column of
 * backdrop, title, subtitle and countdown. setAnchorView chooses the parent; show adds the view
 * filling it and hides the action bar, and hide removes it. The showing flag keeps each add paired
 * with one remove. updateValues and updateFullScreen change the texts whether the overlay is shown
 * or hidden.
 */
package mx.zentarix.playmlite.android.utils;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

/**
 * The "next episode" overlay shown over the anchor view near the end of an episode: the next
 * episode's backdrop (tap it to play), its title, the series and season, and a countdown.
 */
public class NextVideoControllerView extends FrameLayout {

    private final ActionBar actionBar;
    private final ImageView poster;
    private final TextView titulo, subtitulo, cuenta;
    private ViewGroup anchor;
    private boolean showing;

    /** data = {backdrop URL, title, subtitle}. */
    public NextVideoControllerView(Context context, ActionBar actionBar, String[] data) {
        super(context);
        this.actionBar = actionBar;
        // #CC000000 is black at alpha 0xCC, about 80% opaque, so the video stays faintly visible
        // behind the overlay.
        setBackgroundColor(Color.parseColor("#CC000000"));

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        int ancho = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getResources().getDisplayMetrics());
        poster = new ImageView(context);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setBackgroundColor(Color.DKGRAY);
        // The backdrop is 240 dp wide and 240*9/16 = 135 dp tall, a 16:9 box that CENTER_CROP
        // fills without distortion.
        panel.addView(poster, new LinearLayout.LayoutParams(ancho, ancho * 9 / 16));
        titulo = texto(panel, 18);
        subtitulo = texto(panel, 14);
        cuenta = texto(panel, 32);
        addView(panel, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // data must hold at least three entries, or indexing it throws.
        updateValues(data[0], data[1], data[2]);
    }

    private TextView texto(LinearLayout panel, int sp) {
        TextView t = new TextView(getContext());
        t.setTextColor(Color.WHITE);
        t.setTextSize(sp);
        t.setGravity(Gravity.CENTER);
        panel.addView(t);
        return t;
    }

    public void setAnchorView(ViewGroup view) {
        // Moving to a new anchor first detaches the view from the old one, so show can add it to
        // the new parent.
        if (anchor != null && showing) {
            anchor.removeView(this);
            showing = false;
        }
        anchor = view;
    }

    public void show() {
        // The showing check keeps the view from being added twice, which would throw because it
        // would already have a parent.
        if (anchor != null && !showing) {
            anchor.addView(this, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            showing = true;
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    public void hide() {
        if (anchor != null && showing) {
            anchor.removeView(this);
            showing = false;
        }
    }

    public boolean isShowing() {
        return showing;
    }

    public void updateValues(String fondo, String title, String subtitle) {
        titulo.setText(title);
        subtitulo.setText(subtitle);
        // A null or empty URL keeps whatever image the poster already shows.
        if (fondo != null && !fondo.isEmpty()) {
            Picasso.with(getContext()).load(fondo).into(poster);
        }
    }

    /** The seconds left before the next episode starts. */
    public void updateFullScreen(String secondsLeft) {
        cuenta.setText(secondsLeft);
    }

    public void setPosterOnClickListener(OnClickListener listener) {
        poster.setOnClickListener(listener);
    }
}
