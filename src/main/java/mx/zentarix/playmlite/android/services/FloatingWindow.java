/*
 * Shows a video over other apps as a started service. onCreate adds a 320x180 dp overlay at the
 * bottom-right, reads the URL and start position from preferences written earlier, and starts
 * playback. The close button calls stopSelf, which leads to onDestroy stopping the video and
 * removing the overlay.
 */
package mx.zentarix.playmlite.android.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.VideoView;

import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.utils.Widget;

/**
 * Plays the video of the "floatlink" setting, from the "seek" position, in a small window over
 * other apps until its close button is pressed. The player writes both before starting it.
 */
public class FloatingWindow extends Service {

    private WindowManager windowManager;
    private View floatingView;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Android O and later accept only TYPE_APPLICATION_OVERLAY for windows drawn over other
        // apps; older releases use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        float density = getResources().getDisplayMetrics().density;
        // The sizes are dp converted to pixels, so at density 2.0 the window is 640x360 px and
        // keeps a 16:9 shape. FLAG_NOT_FOCUSABLE sends key input to the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams((int) (320 * density), (int) (180 * density),
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.END;

        floatingView = LayoutInflater.from(this).inflate(R.layout.floating_window, null);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(floatingView, params);

        // A missing or non-numeric "seek" value leaves playback starting at 0 ms.
        int seek = 0;
        try {
            seek = Integer.parseInt(Widget.getDataPref(this, "seek"));
        } catch (NumberFormatException ignored) {
        }
        VideoView videoView = (VideoView) floatingView.findViewById(R.id.float_video);
        videoView.setVideoURI(Uri.parse(Widget.getDataPref(this, "floatlink")));
        videoView.seekTo(seek);
        videoView.start();

        floatingView.findViewById(R.id.float_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopSelf();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // floatingView is null only if onCreate never inflated it. Clearing it afterwards makes a
        // repeated call do nothing.
        if (floatingView != null) {
            ((VideoView) floatingView.findViewById(R.id.float_video)).stopPlayback();
            windowManager.removeView(floatingView);
            floatingView = null;
        }
    }
}
