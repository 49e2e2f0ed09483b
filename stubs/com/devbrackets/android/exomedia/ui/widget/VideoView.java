// Stand-in for ExoMedia's VideoView: no renderer (nothing is decoded or drawn). It keeps the source,
// the position and the playing state, reports the source prepared (posted to the main thread) and
// shows its VideoControls. Usable from a layout by its class name.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.devbrackets.android.exomedia.listener.OnPreparedListener;

public class VideoView extends FrameLayout {

    private final VideoControls videoControls;
    private OnPreparedListener preparedListener;
    private Uri source;
    private boolean playing;
    private long position;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoControls = new VideoControls(context, this);
        addView(videoControls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /** Nothing is heard, so there is no audio focus to handle. */
    public void setHandleAudioFocus(boolean handleAudioFocus) {
    }

    public VideoControls getVideoControls() {
        return videoControls;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    /** Takes the source from the start and tells the prepared listener later on the main thread. */
    public void setVideoURI(final Uri uri) {
        source = uri;
        position = 0;
        setPlaying(false);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (preparedListener != null && uri.equals(source)) preparedListener.onPrepared();
            }
        });
    }

    public void start() {
        if (source != null) setPlaying(true);
    }

    public void pause() {
        setPlaying(false);
    }

    public void seekTo(long milliSeconds) {
        position = Math.max(0, milliSeconds);
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getCurrentPosition() {
        return position;
    }

    /** Without a renderer the length of the media is unknown: 0. */
    public long getDuration() {
        return 0;
    }

    /** Lets go of the source; the view plays nothing after this. */
    public void release() {
        setPlaying(false);
        source = null;
    }

    private void setPlaying(boolean playing) {
        this.playing = playing;
        videoControls.updatePlaying(playing);
    }
}
