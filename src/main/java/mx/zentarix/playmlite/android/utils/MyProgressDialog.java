/*
 * A borderless wait dialog, built in code as an icon above an indeterminate ProgressBar on a
 * transparent background. show and dismiss check whether they run on the main looper. If not, they
 * post the real call to a Handler on it, so the call returns before the dialog changes.
 */
package mx.zentarix.playmlite.android.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * A wait dialog that shows the given icon over a spinning progress bar. show() and dismiss() may
 * be called from any thread: off the main thread they are posted to it.
 */
public class MyProgressDialog extends Dialog {

    private final Handler main = new Handler(Looper.getMainLooper());

    public MyProgressDialog(Context context, int iconRes) {
        super(context);
        // This must come before setContentView, because requesting a window feature after content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes);
        layout.addView(icon);
        layout.addView(new ProgressBar(context));
        setContentView(layout);
        if (getWindow() != null) {
            // The transparent window background leaves only the icon and the spinner visible.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private boolean onMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @Override
    public void show() {
        if (onMain()) {
            super.show();
        } else {
            main.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A posted show can run after its activity has finished; the exception is
                        // swallowed so the app does not crash.
                        MyProgressDialog.super.show();
                    } catch (RuntimeException ignored) {
                        // The screen it belonged to is gone.
                    }
                }
            });
        }
    }

    @Override
    public void dismiss() {
        if (onMain()) {
            super.dismiss();
        } else {
            main.post(new Runnable() {
                @Override
                public void run() {
                    MyProgressDialog.super.dismiss();
                }
            });
        }
    }
}
