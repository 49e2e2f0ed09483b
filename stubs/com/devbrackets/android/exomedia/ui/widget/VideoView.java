// Stand-in for ExoMedia's VideoView: no renderer (nothing is decoded or drawn). It keeps the source
// and the playing state, reads the media's length from its MP4 header (moov/mvhd; an http(s) source
// off the main thread, a local file directly) before it reports the source prepared (posted to the
// main thread), moves the position on with the clock while playing, up to that length, and shows
// its VideoControls. Usable from a layout by its class name.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.devbrackets.android.exomedia.listener.OnPreparedListener;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

public class VideoView extends FrameLayout {

    private final VideoControls videoControls;
    private OnPreparedListener preparedListener;
    private Uri source;
    private boolean playing;
    private long position;
    private long since;
    private long duration;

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

    /** Takes the source from the start, reads its length and then tells the prepared listener on the main thread. */
    public void setVideoURI(final Uri uri) {
        source = uri;
        position = 0;
        duration = 0;
        setPlaying(false);
        if (isHttp(uri)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    prepared(uri, readLength(uri));
                }
            }).start();
        } else {
            // A local file's header is read here on the calling thread and blocks it until the
            // header is found, whereas the real view prepares on the player's own threads. The
            // listener is still called later, through the post in prepared.
            prepared(uri, readLength(uri));
        }
    }

    private void prepared(final Uri uri, final long length) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!uri.equals(source)) return;
                duration = length;
                if (preparedListener != null) preparedListener.onPrepared();
            }
        });
    }

    private static boolean isHttp(Uri uri) {
        return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
    }

    /** The length in ms that the media's moov/mvhd box gives; 0 where it can't be read or tells none. */
    private static long readLength(Uri uri) {
        try (InputStream in = isHttp(uri) ? new URL(uri.toString()).openStream() : new FileInputStream(uri.getPath())) {
            DataInputStream data = new DataInputStream(new BufferedInputStream(in));
            byte[] type = new byte[4];
            while (true) {
                long size = data.readInt() & 0xFFFFFFFFL;
                data.readFully(type);
                String box = new String(type, "US-ASCII");
                if (box.equals("mvhd")) {
                    int version = data.readInt() >>> 24;
                    data.skipBytes(version == 1 ? 16 : 8);  // creation and modification times
                    long scale = data.readInt() & 0xFFFFFFFFL;
                    long length = version == 1 ? data.readLong() : data.readInt() & 0xFFFFFFFFL;
                    return scale > 0 ? length * 1000 / scale : 0;
                } else if (!box.equals("moov")) {  // moov holds mvhd: read on into it
                    if (size < 8) return 0;
                    data.skipBytes((int) (size - 8));
                }
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public void start() {
        if (source != null && !playing) {
            since = SystemClock.uptimeMillis();
            setPlaying(true);
        }
    }

    public void pause() {
        position = getCurrentPosition();
        setPlaying(false);
    }

    public void seekTo(long milliSeconds) {
        position = Math.max(0, milliSeconds);
        since = SystemClock.uptimeMillis();
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getCurrentPosition() {
        long now = playing ? position + SystemClock.uptimeMillis() - since : position;
        // Past the length, the position stays at the length while isPlaying() remains true and
        // nothing reports the end, whereas the real view reaches completion and tells its
        // completion listener.
        return duration > 0 ? Math.min(now, duration) : now;
    }

    /** The length that the media tells, 0 where it tells none. */
    public long getDuration() {
        return duration;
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
