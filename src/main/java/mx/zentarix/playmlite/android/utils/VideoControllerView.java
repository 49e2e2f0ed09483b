/*
 * Builds a control bar in code, adds it to the anchor view group on show() and removes it on
 * hide(), and keeps its buttons, seek bar and time labels in step with a MediaPlayerControl. Two
 * runnables posted on one main-looper handler drive it. progreso refreshes the bar about once per
 * playback second while it is shown and playing. ocultar hides everything TIEMPO_VISIBLE ms after
 * the last show(). show() does nothing until both setAnchorView and setMediaPlayer have been
 * called, and the action bar is shown and hidden together with the bar.
 */
package mx.zentarix.playmlite.android.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * The player's controls: play/pause, back and forward, full screen and a seek bar with the times.
 * Shown over the anchor view, with the action bar, for a few seconds after each touch.
 */
public class VideoControllerView extends FrameLayout {

    /**
     * Milliseconds the bar stays up after the last show(); every show() restarts this countdown.
     */
    private static final int TIEMPO_VISIBLE = 3000;

    private final ActionBar actionBar;
    private final MyProgressDialog mpd;
    /**
     * Tied to the main looper, so both runnables touch the views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayerControl player;
    private ViewGroup anchor;
    /**
     * showing mirrors whether this view is currently a child of anchor; dragging is true from the
     * start to the end of a seek bar touch and keeps progress updates from moving the thumb under
     * the finger.
     */
    private boolean showing, dragging;

    private final ImageButton pausa, atras, adelante, pantalla;
    private final SeekBar barra;
    private final TextView actual, total;

    private final Runnable ocultar = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final Runnable progreso = new Runnable() {
        @Override
        public void run() {
            int pos = setProgress();
            // Lands the next update just after the next whole second of playback: at pos 12,340 ms
            // it waits 1000 - 340 = 660 ms. The loop stops while dragging, hidden or paused, and
            // show() starts it again.
            if (!dragging && showing && player != null && player.isPlaying()) {
                handler.postDelayed(this, 1000 - (pos % 1000));
            }
        }
    };

    public VideoControllerView(Context context, ActionBar actionBar, MyProgressDialog mpd) {
        super(context);
        this.actionBar = actionBar;
        this.mpd = mpd;

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.parseColor("#CC000000"));

        LinearLayout botones = new LinearLayout(context);
        botones.setGravity(Gravity.CENTER);
        atras = boton(botones, android.R.drawable.ic_media_rew);
        pausa = boton(botones, android.R.drawable.ic_media_pause);
        adelante = boton(botones, android.R.drawable.ic_media_ff);
        pantalla = boton(botones, android.R.drawable.ic_menu_crop);
        atras.setVisibility(GONE);
        adelante.setVisibility(GONE);
        panel.addView(botones);

        LinearLayout tiempos = new LinearLayout(context);
        tiempos.setGravity(Gravity.CENTER_VERTICAL);
        actual = texto(tiempos);
        barra = new SeekBar(context);
        // The bar counts thousandths of the duration, not milliseconds, so videos of any length
        // fit; the listeners scale by getDuration() / 1000.
        barra.setMax(1000);
        // Zero width with weight 1 gives the bar all the space left between the two time labels.
        tiempos.addView(barra, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        total = texto(tiempos);
        panel.addView(tiempos);

        // Pinned to the bottom of this frame; the frame itself is added to the anchor only in
        // show().
        addView(panel, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        pausa.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles playback, then show() redraws the play/pause icon and restarts the hide
                // countdown.
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
                show();
            }
        });
        pantalla.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                player.toggleFullScreen();
                show();
            }
        });
        barra.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && player != null) {
                    // Only previews the time under the thumb; the seek itself waits for the touch
                    // to end. The long cast keeps duration × progress from overflowing: a 2-hour
                    // video is 7,200,000 ms, and times 1000 that is past Integer.MAX_VALUE.
                    actual.setText(tiempo((int) ((long) player.getDuration() * progress / 1000)));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dragging = true;
                // Neither hiding nor progress updates run while the thumb is held, so the bar
                // stays up during the drag.
                handler.removeCallbacks(ocultar);
                handler.removeCallbacks(progreso);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Must be cleared before show() below, or the progress runnable it posts would
                // skip the update and not reschedule.
                dragging = false;
                if (player != null) {
                    if (mpd != null) {
                        // Shows the wait dialog, when one was given, before asking the player to
                        // seek.
                        mpd.show();
                    }
                    // Example: progress 250 on a 6,000,000 ms video seeks to 1,500,000 ms.
                    player.seekTo((int) ((long) player.getDuration() * seekBar.getProgress() / 1000));
                }
                show();
            }
        });
    }

    /**
     * Adds a borderless icon button to the row, so the order of calls in the constructor is the
     * left-to-right order of the buttons.
     */
    private ImageButton boton(LinearLayout fila, int icono) {
        ImageButton b = new ImageButton(getContext());
        b.setImageResource(icono);
        b.setBackgroundColor(Color.TRANSPARENT);
        fila.addView(b);
        return b;
    }

    private TextView texto(LinearLayout fila) {
        TextView t = new TextView(getContext());
        t.setTextColor(Color.WHITE);
        // The padding values are raw pixels.
        t.setPadding(16, 0, 16, 0);
        fila.addView(t);
        return t;
    }

    public void setMediaPlayer(MediaPlayerControl player, SurfaceView surface) {
        this.player = player;
        // Tapping the video surface toggles the bar; this replaces any click listener the surface
        // had.
        surface.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showing) {
                    hide();
                } else {
                    show();
                }
            }
        });
    }

    public void setAnchorView(ViewGroup view) {
        // Detaches from the old anchor first, because show() adds this view to the new anchor and
        // ViewGroup.addView rejects a view that still has a parent.
        if (anchor != null && showing) {
            anchor.removeView(this);
            showing = false;
        }
        anchor = view;
    }

    /** next seeks forward, prev back. */
    public void setPrevNextListeners(OnClickListener next, OnClickListener prev) {
        adelante.setOnClickListener(next);
        atras.setOnClickListener(prev);
        // A null listener also hides its button, so only the directions the caller handles appear;
        // both start hidden.
        adelante.setVisibility(next != null ? VISIBLE : GONE);
        atras.setVisibility(prev != null ? VISIBLE : GONE);
    }

    public void show() {
        // Does nothing until both an anchor and a player are set.
        if (anchor == null || player == null) {
            return;
        }
        // Adds the view only on the first call. Later calls while it is shown just refresh the
        // controls and restart the timers, so repeated touches never add it twice.
        if (!showing) {
            anchor.addView(this, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            showing = true;
            if (actionBar != null) {
                actionBar.show();
            }
        }
        pausa.setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        pausa.setEnabled(player.canPause());
        atras.setEnabled(player.canSeekBackward());
        adelante.setEnabled(player.canSeekForward());
        pantalla.setSelected(player.isFullScreen());
        // Removing before posting keeps a single progress loop and a single hide countdown however
        // often show() is called.
        handler.removeCallbacks(progreso);
        handler.post(progreso);
        handler.removeCallbacks(ocultar);
        handler.postDelayed(ocultar, TIEMPO_VISIBLE);
    }

    public void hide() {
        // Cancels both runnables even when the bar is not shown, so no pending hide or update
        // fires afterwards.
        handler.removeCallbacks(ocultar);
        handler.removeCallbacks(progreso);
        if (anchor != null && showing) {
            anchor.removeView(this);
            showing = false;
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    public boolean isShowing() {
        return showing;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch on the bar restarts the hide countdown; returning true consumes it so it does
        // not reach the views below.
        show();
        return true;
    }

    private int setProgress() {
        // Returns 0 without touching the views when there is no player or while dragging, which
        // leaves the thumb where the finger put it.
        if (player == null || dragging) {
            return 0;
        }
        int pos = player.getCurrentPosition();
        int dur = player.getDuration();
        // A zero or unknown duration leaves the main progress as it was instead of dividing by
        // zero; the time labels are still written.
        if (dur > 0) {
            barra.setProgress((int) (1000L * pos / dur));
        }
        // The buffer percentage, 0–100, is scaled to the bar's 0–1000 range: 45% becomes 450.
        barra.setSecondaryProgress(player.getBufferPercentage() * 10);
        actual.setText(tiempo(pos));
        total.setText(tiempo(dur));
        return pos;
    }

    private static String tiempo(int ms) {
        // Drops the milliseconds. 3,725,000 ms is 3725 s, an hour or more, so it reads 1:02:05;
        // 125,000 ms reads 02:05. Locale.US keeps the digits ASCII whatever the device language.
        int s = ms / 1000;
        return s >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    /**
     * Everything the bar needs from a player; all times are milliseconds, the same unit seekTo and
     * the progress maths use.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isFullScreen();

        void toggleFullScreen();
    }
}
