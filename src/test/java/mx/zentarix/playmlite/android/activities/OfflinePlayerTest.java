/*
 * Plays a film in OfflinePlayer, moves the main looper's clock 20 minutes forward, then pauses and
 * stops the activity, and reads the resume record that leaving wrote under the user's pelis node.
 * It then opens the home screen, waits for the film's card to appear, taps it, and checks that the
 * MoviePlayer it launches starts at the recorded time. The record is removed before the run, so
 * only this run writes it, and again in finally, so a failed run leaves nothing behind for the
 * next.
 */
package mx.zentarix.playmlite.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;

import mx.zentarix.playmlite.android.Host;
import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.utils.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A film played in the light player and left half-way is kept to continue, and starts again where it was left (job 14). */
@RunWith(RobolectricTestRunner.class)
public class OfflinePlayerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The extras the film page puts when the light player is chosen. */
    private Intent film() {
        String media = "http://gamovideo.com/media/gv1006a/v.mp4";
        // EXTRA_CODE carries the media URL and the title as a two-element array, and the link
        // extra repeats the same media URL.
        return new Intent(ctx, OfflinePlayer.class).putExtra(OfflinePlayer.EXTRA_CODE, new String[]{media, "Noche de lobos"})
                .putExtra("titulo", "Noche de lobos").putExtra("puntuacion", "6.5").putExtra("poster", "http://img.example/poster/1006.png")
                .putExtra("id", "1006").putExtra("fondo", "http://img.example/cover/1006.png").putExtra("link", media);
    }

    @Test
    public void aFilmLeftHalfWayStaysToContinueAndResumesThere() throws Exception {
        Host.login("marcos", "marea77");
        // The language and default-server preferences are set before the player is built.
        Widget.putDataPref(ctx, "lang", "Castellano");
        Widget.putDataPref(ctx, "defserver", "gamovideo");
        FirebaseDatabase.getInstance().getReference().child("users/marcos/pelis/1006").removeValue();
        try {
            ActivityController<OfflinePlayer> first = Robolectric.buildActivity(OfflinePlayer.class, film()).setup();
            assertTrue(Host.until(() -> first.get().videoView.isPlaying(), 5000));
            // The player reports the moved clock as its position: 20 × 60 × 1000 = 1200000 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
            first.pause().stop();  // the user goes Home
            Map<?, ?> record = (Map<?, ?>) Host.read("users/marcos/pelis/1006");
            long time = Long.parseLong((String) record.get("time"));
            // The record stores the time as a string of milliseconds; the 1000 ms window above
            // 1200000 allows for time played before the clock was moved.
            assertTrue("twenty minutes in: " + time, time >= 1200000 && time < 1201000);
            assertEquals("6060000", record.get("duracion"));  // the film's 101 minutes, as its media tells
            assertEquals("0", record.get("serie"));
            assertEquals("Noche de lobos", record.get("titulo"));
            first.destroy();

            View home = null;
            // The home screen is opened twice, and the card must show on each visit; only the last
            // visit's view is kept for the tap.
            for (int visit = 0; visit < 2; visit++) {
                View shown = Host.inicio(0);
                assertTrue("visit " + visit, Host.until(() -> Host.cards(shown, R.id.recycler_home).contains("1006"), 10000));
                home = shown;
            }
            Host.tap(Host.card(home, R.id.recycler_home, "1006").findViewById(R.id.imgFicha));
            Intent player = Host.started(60000);
            assertEquals(MoviePlayer.class.getName(), player.getComponent().getClassName());
            MoviePlayer second = Robolectric.buildActivity(MoviePlayer.class, player).setup().get();
            // Resuming means the position reaches the saved time and, as checked next, stays under
            // one second past it.
            assertTrue(Host.until(() -> second.videoView.getCurrentPosition() >= time, 10000));
            assertTrue("resumed where it was left", second.videoView.getCurrentPosition() < time + 1000);
            assertTrue(second.videoView.isPlaying());
        } finally {
            FirebaseDatabase.getInstance().getReference().child("users/marcos/pelis/1006").removeValue();
        }
    }
}
