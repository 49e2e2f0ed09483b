/*
 * Launches the launcher with the server running, follows every activity it starts, and prints the
 * last one's class, its screen text and the latest toast. When a login property of user:password
 * is given, it fills the form, submits it and prints again. It then stops the server.
 */
package mx.zentarix.playmlite.android;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Starts the app's launcher activity with the stand-ins up and prints what is on screen.
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dlogin=user:password]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Activity front = show(Host.launch(null));
        // Only the text before the first colon is the user and the rest is the password, so a
        // password may itself contain colons.
        String login = System.getProperty("login");
        if (login != null && login.contains(":")) {
            ((TextView) front.findViewById(R.id.editText)).setText(login.substring(0, login.indexOf(':')));
            ((TextView) front.findViewById(R.id.editText2)).setText(login.substring(login.indexOf(':') + 1));
            front.findViewById(R.id.cardView).performClick();
            front = show(front);
        }
        StandInServer.stop();
    }

    private static Activity show(Activity front) {
        // Each activity returned by Host.follow is settled in turn until it returns null, and the
        // last one settled is the one printed.
        for (Activity next = front; next != null; next = Host.follow()) {
            front = next;
            Host.settle(front, 3000, 60000);
        }
        System.out.println("== " + front.getClass().getName());
        System.out.print(Host.screen(front));
        if (ShadowToast.getLatestToast() != null) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        return front;
    }
}
