// Stand-in for ExoMedia's VideoControls: a bar with the title and the previous, play/pause and next
// buttons. It keeps what the app sets on it and passes button clicks to the app's listener.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.devbrackets.android.exomedia.listener.VideoControlsButtonListener;
import com.devbrackets.android.exomedia.listener.VideoControlsSeekListener;

public class VideoControls extends LinearLayout {

    private final VideoView videoView;
    private final TextView title;
    private final ImageButton previous;
    private final ImageButton playPause;
    private final ImageButton next;
    private Drawable playDrawable;
    private Drawable pauseDrawable;
    private VideoControlsButtonListener buttonListener;
    private VideoControlsSeekListener seekListener;

    VideoControls(Context context, VideoView videoView) {
        super(context);
        this.videoView = videoView;
        title = new TextView(context);
        previous = new ImageButton(context);
        playPause = new ImageButton(context);
        next = new ImageButton(context);
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(previous);
        addView(playPause);
        addView(next);
        // Previous and next stay hidden until the app asks for them.
        previous.setVisibility(GONE);
        next.setVisibility(GONE);
        previous.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonListener != null) buttonListener.onPreviousClicked();
            }
        });
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonListener != null) buttonListener.onNextClicked();
            }
        });
        playPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonListener != null && buttonListener.onPlayPauseClicked()) return;
                if (VideoControls.this.videoView.isPlaying()) {
                    VideoControls.this.videoView.pause();
                } else {
                    VideoControls.this.videoView.start();
                }
            }
        });
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    public void setPlayPauseDrawables(Drawable play, Drawable pause) {
        playDrawable = play;
        pauseDrawable = pause;
        updatePlaying(videoView.isPlaying());
    }

    public void setPreviousDrawable(Drawable drawable) {
        previous.setImageDrawable(drawable);
    }

    public void setNextDrawable(Drawable drawable) {
        next.setImageDrawable(drawable);
    }

    public void setPreviousButtonEnabled(boolean enabled) {
        previous.setEnabled(enabled);
    }

    public void setNextButtonEnabled(boolean enabled) {
        next.setEnabled(enabled);
    }

    public void setPreviousButtonRemoved(boolean removed) {
        previous.setVisibility(removed ? GONE : VISIBLE);
    }

    public void setNextButtonRemoved(boolean removed) {
        next.setVisibility(removed ? GONE : VISIBLE);
    }

    public void setButtonListener(VideoControlsButtonListener listener) {
        buttonListener = listener;
    }

    /** Kept for the app; this stand-in has no seek bar, so the listener is never called. */
    public void setSeekListener(VideoControlsSeekListener listener) {
        seekListener = listener;
    }

    /** Shows the pause drawable while playing and the play drawable otherwise. */
    void updatePlaying(boolean playing) {
        playPause.setImageDrawable(playing ? pauseDrawable : playDrawable);
    }
}
